/*
 * An in-memory table of byte-array records, keyed by integer ids handed out from 1 upward, saved
 * in an app-private file named after the store plus ".rms". open rebuilds the table by passing
 * each stored record through addRecord, so ids are renumbered 1..n in file order. save writes the
 * same layout back: a three-byte header, the record count, then each record as a length-prefixed
 * block. A missing file gives an empty store.
 */
package app.storage;

import android.content.Context;

import com.solsaria.piup.AndroidActivityNimbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class RecordStore
{
	private Hashtable records;
	private int recordCount;
	private int nextId = 1;
	private String storeName;
	private static boolean initialized = false;

	private RecordStore(String name)
	{
		records = new Hashtable();
		storeName = name;
	}

	public static RecordStore open(String name, boolean create) throws RecordStoreException
	{
		RecordStore rs = new RecordStore(name);
		Context ctx = AndroidActivityNimbus.instance.getApplicationContext();
		try (DataInputStream dis = new DataInputStream(
				ctx.openFileInput(name + ".rms"))) {

			dis.skipBytes(3); // skip the "RS0" header
			int recordCount = dis.readInt();

			for (int i = 1; i <= recordCount; ++i) {
				int recordLength = dis.readInt();
				byte[] bytes = new byte[recordLength];
				dis.read(bytes, 0, recordLength);
				rs.addRecord(bytes, 0, recordLength);
			}
		} catch (FileNotFoundException e) {
			// no saved store yet; start empty
		}
		catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
		return rs;
	}

	public int readRecord(int id, byte[] buffer, int offset) throws RecordNotFoundException
	{
		byte[] record = (byte[]) records.get(new Integer(id));
		if (record == null) {
			throw new RecordNotFoundException(id);
		}
		// The caller's buffer must have room for the whole record from offset, because the copy
		// always takes the record's full length.
		System.arraycopy(record, 0, buffer, offset, record.length);
		return record.length;
	}

	/**
	 * Stores its own copy of len bytes from data at offset and returns the new id; on a fresh
	 * store the first call returns 1.
	 */
	public int addRecord(byte[] data, int offset, int len)
	{
		byte[] record = new byte[len];
		System.arraycopy(data, offset, record, 0, len);

		Integer id = new Integer(nextId++);
		records.put(id, record);
		++recordCount;
		return id;
	}

	public void save() throws RecordStoreException
	{
		Context ctx = AndroidActivityNimbus.instance.getApplicationContext();
		try (DataOutputStream dos = new DataOutputStream(
				ctx.openFileOutput(storeName + ".rms", 0))) {

			int recordCount = getNumRecords();
			dos.writeBytes("RS0"); // version flag
			dos.writeInt(recordCount);
			// Ids run 1..recordCount because this class only adds records and never removes them,
			// so each id in this range has an entry.
			for (int i = 1; i <= recordCount; i++) {
				byte[] record = getRecord(i);
				dos.writeInt(record.length);
				dos.write(record);
			}
		} catch (IOException ioe) {
			throw new RecordStoreException(ioe.getMessage());
		}
	}

	/**
	 * Replaces an existing record with a copy; the id and the count stay as they were.
	 */
	public void writeRecord(int id, byte[] data, int offset, int len) throws RecordNotFoundException
	{
		Integer key = new Integer(id);
		if (!records.containsKey(key)) {
			throw new RecordNotFoundException(id);
		}
		byte[] record = new byte[len];
		System.arraycopy(data, offset, record, 0, len);
		records.put(key, record);
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it change the record.
	 */
	public byte[] getRecord(int id) throws RecordNotFoundException
	{
		byte[] ret = (byte[]) records.get(new Integer(id));
		if (ret == null) {
			throw new RecordNotFoundException(id);
		}
		return ret;
	}

	public int getNumRecords()
	{
		return recordCount;
	}
}
