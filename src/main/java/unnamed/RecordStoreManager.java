/*
 * Manages 21 numbered RMS record stores, each fronted by a RecordStoreCache that is created lazily
 * in stores. Each write locks that cache, opens the store, delegates to the cache and closes the
 * store. Writes are skipped when the static RecordStoreCache.stopped is set, or when restricted is
 * set unless the cache's storeId is 10. The closed field stops this manager's saves and reads,
 * while close also sets the shared stopped flag.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreManager
{
    /**
     * Indexed by store id 0 to 20; any other id throws ArrayIndexOutOfBoundsException.
     */
    public RecordStoreCache stores[];
    public boolean closed;

    public RecordStoreManager()
    {
        stores = new RecordStoreCache[21];
        closed = false;
    }

    public void saveRecord(int storeId, String key, byte data[])
    {
        if (closed)
            return;
        // The cache is created on first use from the decimal index.
        if (stores[storeId] == null)
            stores[storeId] = new RecordStoreCache(String.valueOf(storeId), "0");
        // Locking the cache serializes all operations on one store across threads.
        synchronized (stores[storeId])
        {
            RecordStoreCache cache = stores[storeId];
            // Writes are skipped once closed, or when restricted unless the store type is 10
            if (!RecordStoreCache.stopped && (!RecordStoreCache.restricted || 10 == cache.storeId))
            {
                RecordStore store = null;
                try
                {
                    // With createIfNecessary false, a missing store throws, and the catch below
                    // drops the save.
                    store = RecordStore.openRecordStore(cache.storeName, false);
                    cache.saveEntry(key, data, store);
                }
                catch (Exception ex) { }
                finally
                {
                    // The finally block closes the store after every successful open, even when
                    // saveEntry throws.
                    try
                    {
                        if (store != null)
                            store.closeRecordStore();
                    }
                    catch (Exception ex) { }
                }
            }
        }
    }

    public void saveRecords(int storeId, String keys[], byte values[][])
    {
        if (closed)
            return;
        if (stores[storeId] == null)
            stores[storeId] = new RecordStoreCache(String.valueOf(storeId), "0");
        synchronized (stores[storeId])
        {
            RecordStoreCache cache = stores[storeId];
            if (!RecordStoreCache.stopped && (!RecordStoreCache.restricted || 10 == cache.storeId))
            {
                RecordStore store = null;
                try
                {
                    store = RecordStore.openRecordStore(cache.storeName, false);
                    // Keys and values are paired by index over values.length; if stopped is set
                    // partway through, the batch ends with the earlier entries already written.
                    for (int i = 0; i < values.length; i++)
                    {
                        if (RecordStoreCache.stopped)
                            break;
                        cache.saveEntry(keys[i], values[i], store);
                    }
                }
                catch (Exception ex) { }
                finally
                {
                    try
                    {
                        if (store != null)
                            store.closeRecordStore();
                    }
                    catch (Exception ex) { }
                }
            }
        }
    }

    /**
     * Reads go through the cache without checking stopped or restricted; the result is null once
     * closed.
     */
    public byte[][] loadRecords(int index)
    {
        if (closed)
            return null;
        if (stores[index] == null)
            stores[index] = new RecordStoreCache(String.valueOf(index), "0");
        synchronized (stores[index])
        {
            return stores[index].readEntries();
        }
    }

    public void deleteRecord(int i, String s)
    {
        // Unlike the save methods, delete and setText do nothing for a store with no cache, and
        // they do not check closed.
        if (stores[i] == null)   return;
        synchronized (stores[i])
        {
            RecordStoreCache cache = stores[i];
            if (!RecordStoreCache.stopped && (!RecordStoreCache.restricted || 10 == cache.storeId))
            {
                RecordStore store = null;
                try
                {
                    store = RecordStore.openRecordStore(cache.storeName, false);
                    Integer recordId;
                    // The key's record id is removed from the cache map before the record is
                    // deleted; an unknown key deletes nothing.
                    if ((recordId = (Integer)cache.recordIds.remove(s)) != null && store != null)
                        store.deleteRecord(recordId.intValue());
                }
                catch (Exception ex) { }
                finally
                {
                    try
                    {
                        if (store != null)
                            store.closeRecordStore();
                    }
                    catch (Exception ex) { }
                }
            }
        }
    }

    public void deleteStore(int i)
    {
        // A cached store is reset with false; without a cache, the RMS store named by the index is
        // deleted directly, and a missing store is ignored.
        try
        {
            if (stores[i] != null)
            {
                synchronized (stores[i])
                {
                    stores[i].reset(false);
                }
            } else
            {
                try
                {
                    RecordStore.deleteRecordStore(String.valueOf(i));
                }
                catch (RecordStoreNotFoundException _ex) { }
                catch (RecordStoreException _ex) { }
            }
        }
        catch (Exception ex) { }
    }

    public void flushAll()
    {
        // Walks all 21 slots from the top down. Empty slots have their RMS store deleted, and
        // cached ones are reset with the page container's connection state.
        for (int i = stores.length - 1; i >= 0; i--)
        {
            if (stores[i] == null)
            {
                try
                {
                    RecordStore.deleteRecordStore(String.valueOf(i));
                }
                catch (RecordStoreNotFoundException _ex) { }
                catch (RecordStoreException _ex) { }
                continue;
            }
            synchronized (stores[i])
            {
                stores[i].reset(Prinofen.s_pageContainer.isConnected());
            }
        }

    }

    public String getText(int i)
    {
        // Returns the cached header and creates the cache if needed; the result is null once
        // closed.
        if (closed)
            return null;
        if (stores[i] == null)
            stores[i] = new RecordStoreCache(String.valueOf(i), "0");
        synchronized (stores[i])
        {
            return stores[i].header;
        }
    }

    public void setText(int id, String text)
    {
        if (stores[id] == null)   return;
        synchronized (stores[id])
        {
            RecordStoreCache cache = stores[id];
            if (!RecordStoreCache.stopped && (!RecordStoreCache.restricted || 10 == cache.storeId))
            {
                RecordStore store = null;
                try
                {
                    if ((store = RecordStore.openRecordStore(cache.storeName, false)) != null)
                    {
                        // The header text is kept in record 1
                        byte bytes[] = text.getBytes("utf-8");
                        // The text is written as UTF-8, and header is updated only after setRecord
                        // succeeds, so a failed write leaves the cached text unchanged.
                        store.setRecord(1, bytes, 0, bytes.length);
                        cache.header = text;
                    }
                }
                catch (Exception ex) { }
                finally
                {
                    try
                    {
                        if (store != null)
                            store.closeRecordStore();
                    }
                    catch (Exception ex) { }
                }
            }
        }
    }

    /**
     * Sets the static RecordStoreCache.stopped, which blocks writes from every manager, and drops
     * each cache's index.
     */
    public void close()
    {
        // closed blocks only this manager's saves, loadRecords and getText; delete and setText are
        // held back by the shared stopped flag instead.
        closed = true;
        RecordStoreCache.stopped = true;
        for (int i = stores.length - 1; i >= 0; i--)
            if (stores[i] != null)
                synchronized (stores[i])
                {
                    stores[i].recordIds = null;
                }

    }
}
