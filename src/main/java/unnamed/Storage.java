package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Named byte blocks kept in the MIDlet's record stores: one record store per name, holding the
 * bytes in its single record.
 */
public final class Storage
{

    /** Store opened only to ask the device for the space left. */
    private static final String PROBE = "freespace";

    private Storage()
    {
    }

    /**
     * @return the stored bytes, or null when nothing is stored under this name
     */
    public static synchronized byte[] read(String name)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            return records.hasNextElement() ? store.getRecord(records.nextRecordId()) : null;
        }
        catch(RecordStoreException e)
        {
            return null;
        }
        finally
        {
            close(store);
        }
    }

    /**
     * Replaces what is stored under this name.
     *
     * @return false when the bytes could not be stored, e.g. because the storage is full
     */
    public static synchronized boolean write(String name, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if(records.hasNextElement())
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
        finally
        {
            close(store);
        }
    }

    public static synchronized void delete(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreException e)
        {
        }
    }

    /**
     * @return the number of bytes that can still be stored
     */
    public static synchronized int getFreeSpace()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(PROBE, true);
            return store.getSizeAvailable();
        }
        catch(RecordStoreException e)
        {
            return 0;
        }
        finally
        {
            close(store);
            delete(PROBE);
        }
    }

    /**
     * Deletes everything stored.
     */
    public static synchronized void clear()
    {
        String names[] = RecordStore.listRecordStores();
        for(int i = 0; names != null && i < names.length; i++)
            delete(names[i]);
    }

    private static void close(RecordStore store)
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException e)
            {
            }
        }
    }
}
