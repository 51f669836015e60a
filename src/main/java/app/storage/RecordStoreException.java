/*
 * Checked exception that wraps the store's failures to open or save.
 */
package app.storage;

public class RecordStoreException extends Exception
{
	RecordStoreException(String errorMessage)
	{
		super(errorMessage);
	}
}
