package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import retail.com.geodesic.controller.Storage;

/**
 * Wraps one record store that is opened when the helper is built.
 */
public final class RecordStoreHelper implements java.lang.Runnable
{
    private String storeName = null;

    private int stamp;

    private byte[] pendingRecord;

    private RecordStore store = null;

    private Storage owner;

    public RecordStoreHelper()
    {
    }

    /**
     * Opens the named record store, creating it if it does not exist.
     */
    public RecordStoreHelper(Storage storage, String name)
    {
        owner = storage;
        storeName = name;

        try
        {
            // Creates the store if missing, private to this suite and writable; if opening fails,
            // store stays null.
            store = RecordStore.openRecordStore(storeName, true,
                    RecordStore.AUTHMODE_PRIVATE, true);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        stamp = StringUtil.timestamp();
    }

    /**
     * Adds a record to the store.
     *
     * @param data The record to add
     *
     * @return the new record id, or -1 on failure.
     */
    public final int addRecord(byte[] data)
    {
        pendingRecord = data;

        try
        {
            int recordId = this.store.addRecord(pendingRecord, 0, pendingRecord.length);

            // pendingRecord is cleared only when the add succeeds.
            pendingRecord = null;

            return recordId;
        }
        catch (java.lang.Throwable throwable)
        {
            return -1;
        }
    }

    /**
     * This returns the contents of the first record in the store.
     */
    public final byte[] readFirstRecord()
    {
        try
        {
            byte[] data = null;

            if (store.getNumRecords() > 0)
            {
                // With no comparator the enumeration order is not defined, so the first record is
                // whichever id comes out first, not always the lowest.
                RecordEnumeration e = store.enumerateRecords(null, null, false);

                if (e.hasNextElement())
                {
                    int recordId = e.nextRecordId();

                    data = new byte[store.getRecordSize(recordId)];
                    store.getRecord(recordId, data, 0);
                }

                e.destroy();
            }

            return data;
        }
        catch (java.lang.Throwable throwable)
        {
            return null;
        }
    }

    /**
     * Returns a copy of all records, keyed by record id, or null if the store is empty.
     */
    public final Hashtable readAllRecords()
    {
        try
        {
            int numRecords;
            Hashtable hashtable = null;

            // null is returned both for an empty store and on any error.
            if ((numRecords = store.getNumRecords()) > 0)
            {
                hashtable = new Hashtable(numRecords);

                RecordEnumeration e = store.enumerateRecords(null, null, false);

                while (e.hasNextElement())
                {
                    int recordId = e.nextRecordId();
                    byte[] data = new byte[store.getRecordSize(recordId)];
                    store.getRecord(recordId, data, 0);
                    // Keys are record ids as decimal strings, so record 7 is stored under "7".
                    hashtable.put(Integer.toString(recordId), data);
                }

                e.destroy();
            }

            return hashtable;
        }
        catch (java.lang.Throwable throwable)
        {
            return null;
        }
    }

    /**
     * This method checks to see if the recordstore is empty or not.
     */
    public final boolean isEmpty()
    {
        try
        {
            if (this.store == null || this.store.getNumRecords() == 0)
            {
                return true;
            }

            return false;
        }
        catch (RecordStoreNotOpenException e)
        {
            e.printStackTrace();

            // A store that is not open is reported as empty.
            return true;
        }
    }

    /**
     * This empties this recordstore of all records.
     */
    public final boolean deleteAllRecords()
    {
        try
        {
            // The enumeration does not track changes, so deleting while walking it is fine; if a
            // delete fails, false is returned and records already removed stay gone.
            RecordEnumeration rs = store.enumerateRecords(null, null, false);

            while (rs.hasNextElement())
            {
                int recordId = rs.nextRecordId();
                store.deleteRecord(recordId);
            }

            rs.destroy();

            return true;
        }
        catch (java.lang.Exception exception)
        {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * closes the recordstore.
     */
    public final void close()
    {
        // Fields are cleared only if closing does not throw; close errors are ignored.
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }

            store = null;
            stamp = 0;
            owner = null;
            pendingRecord = null;
            storeName = null;
        }
        catch (RecordStoreNotOpenException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
    }

    public final void run()
    {
    }
}
