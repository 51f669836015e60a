/*
 * Thrown when a record id has no entry; the message is that id.
 */
package app.storage;

public class RecordNotFoundException extends RecordStoreException
{
	RecordNotFoundException(int recordId)
	{
		super(Integer.toString(recordId));
	}
	
	RecordNotFoundException(String errorMessage)
	{
		super(errorMessage);
	}
}
