/*
 * Wraps the MIDP record store and class-path resources. Each record call opens the named store
 * (creating it if absent) into the one shared store field, performs one operation and closes it
 * again. Failures are swallowed: readRecord gives null, addRecord and findRecordId give -1, and
 * writeRecord does nothing. The resource readers fill a caller's buffer or count skippable bytes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper
{
	public RecordStore store = null;

	public final byte[] readRecord(String name, int recordId)
	{
		byte[] data = null;
		if (!openStore(name))
		{
			return null;
		}
		try
		{
			data = store.getRecord(recordId);
		}
		catch (Exception ex)
		{
		}
		closeStore(name);
		return data;
	}

	public final void writeRecord(String name, int recordId, byte[] data)
	{
		if (!openStore(name))
		{
			return;
		}
		try
		{
			store.setRecord(recordId, data, 0, data.length);
		}
		catch (Exception ex)
		{
		}
		closeStore(name);
	}

	public final int addRecord(String name, byte[] data)
	{
		int newId = 0;
		if (!openStore(name))
		{
			return -1;
		}
		try
		{
			newId = store.addRecord(data, 0, data.length);
		}
		catch (Exception ex)
		{
			newId = -1;
		}
		closeStore(name);
		return newId;
	}

	/**
	 * Returns the id at the given position in enumeration order, or -1 when index is past the last
	 * record; the walk continues to the end either way. With no comparator, that order is up to
	 * the platform.
	 */
	public final int findRecordId(String name, int index)
	{
		int i = 0;
		int foundId = -1;
		if (!openStore(name))
		{
			GameScreen.log("failed to open store");
			return -1;
		}
		GameScreen.log("Opened store");
		try
		{
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
			{
				int recordId = enumeration.nextRecordId();
				if (index == i)
				{
					foundId = recordId;
				}
				i++;
			}
			enumeration.destroy();
		}
		catch (Exception ex)
		{
		}
		closeStore(name);
		return foundId;
	}

	/**
	 * A missing resource or a file shorter than count ends in a caught exception, leaving the
	 * buffer unchanged or partly filled.
	 */
	public final void readResource(String path, byte[] buffer, int count)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			// readFully reads until count bytes are in; a failure is dropped.
			dis.readFully(buffer, 0, count);
			dis.close();
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Returns how many of up to 131072 bytes skipBytes managed to skip, or 0 when the resource
	 * cannot be opened.
	 */
	public final int skipResourceBytes(String path)
	{
		int skipped = 0;
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			GameScreen.log("skip bytes " + 131072 + " file " + path);
			skipped = dis.skipBytes(131072);
			dis.close();
			GameScreen.log("skipped bytes " + skipped);
		}
		catch (Exception ex)
		{
		}
		return skipped;
	}

	/**
	 * Any store left open is closed first, since all calls share the single store field.
	 */
	private final boolean openStore(String name)
	{
		closeStore(name);
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch (Exception ex)
		{
			store = null;
		}
		if (store != null)
		{
			return true;
		}
		return false;
	}

	private final void closeStore(String name)
	{
		if (store == null)
		{
			return;
		}
		try
		{
			store.closeRecordStore();
			store = null;
		}
		catch (Exception ex)
		{
		}
	}
}
