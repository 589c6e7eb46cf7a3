/*
 * Keeps a string-to-string table in record 1 of a MIDP record store. Calls go in the order open,
 * then put, then close: open loads the table, put edits it and marks it dirty, and close writes
 * the table back only if something changed. The record is an int count followed by count UTF
 * key/value pairs. The getters are static and read the shared table, so they still see the last
 * opened store's values after close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// Key/value pairs kept in record 1 of a MIDP record store; the static getters read the store opened last.
public final class RecordStore
{
    /**
     * This is static, so every instance shares one table and each open replaces it.
     */
    private static Hashtable values = new Hashtable();
    private javax.microedition.rms.RecordStore store;
    private boolean dirty;

    public void open(String name) throws Exception
    {
        store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        values = new Hashtable();
        // A new store with no records starts with an empty table; in MIDP the first record added
        // gets id 1.
        if (store.getNumRecords() > 0)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--)
                values.put(in.readUTF(), in.readUTF());
        }
    }

    public void put(String key, String value)
    {
        values.put(key, value);
        dirty = true;
    }

    public static int getInt(String key, int def)
    {
        try
        {
            // A missing key (null) and non-numeric text both make parseInt throw, so def is
            // returned; "12" gives 12.
            return Integer.parseInt((String) values.get(key));
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public static String getString(String key)
    {
        return (String) values.get(key);
    }

    public void close() throws Exception
    {
        if (dirty)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            // The first save adds the record, which becomes id 1 on a fresh store; later saves
            // overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
