/*
 * Subtype of the store's checked exception; it carries only a message.
 */
package app.storage;

public class RecordStoreStateException extends RecordStoreException
{
	RecordStoreStateException(String errorMessage)
	{
		super(errorMessage);
	}
}
