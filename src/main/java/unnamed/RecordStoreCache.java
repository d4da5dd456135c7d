/*
 * Keeps path-keyed byte entries in a MIDP record store. Record 1 holds a UTF-8 header string, and
 * each later record holds a length prefix, the UTF-8 path and then the content. The recordIds
 * table maps each path to its record ID. saveEntry fills it when it adds a record, and readEntries
 * fills it as it reads, so a later save of the same path overwrites that record in place. The
 * constructor opens or creates the store and falls back to reset, which deletes the store and
 * recreates it with header "0". The static flags stopped and restricted gate readEntries for every
 * instance.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreCache {
    public Hashtable recordIds;
    public String header;
    public String storeName;
    public int storeId;

    public static boolean stopped = false;
    public static boolean restricted;

    public RecordStoreCache(String name, String defaultHeader) {
        RecordStore recordStore = null;

        try {
            this.storeName = name;
            // A name such as "12" gives storeId 12. A non-numeric name throws before recordIds is
            // set and takes the catch path, where reset tolerates the null table.
            this.storeId = Integer.parseInt(name);
            this.recordIds = new Hashtable();

            recordStore = RecordStore.openRecordStore(name, true);
            // A new store only needs its header; the finally block still closes it after this
            // return.
            if (recordStore.getNumRecords() == 0) {
                this.writeHeader(recordStore, defaultHeader);
                return;
            }

            // Record 1 always holds the header
            byte[] headerBytes = recordStore.getRecord(1);
            if (headerBytes != null) {
                this.header = new String(headerBytes, "utf-8");
            }
        } catch (Exception e) {
            try {
                // reset(false) also clears the static restricted flag shared by all instances.
                this.reset(false);

                recordStore = RecordStore.openRecordStore(name, true);
                if (recordStore.getNumRecords() == 0) {
                    this.writeHeader(recordStore, "0");
                }
            } catch (Exception ex) {
            }
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private void writeHeader(RecordStore recordStore, String header) {
        try {
            byte[] headerBytes = header.getBytes("utf-8");
            recordStore.addRecord(headerBytes, 0, headerBytes.length);
            this.header = header;
        } catch (Throwable t) {
            // Passes checked record store exceptions to the caller without declaring them.
            throw rethrow(t);
        }
    }

    public void saveEntry(String path, byte[] content, RecordStore recordStore) {
        try {
            if (CommonUtils.isBlank(path) || content == null || recordStore == null) {
                return;
            }

            Integer foundId = (Integer) this.recordIds.get(path);
            // -1 marks a path with no known record, so a new record is added.
            int recordId = foundId != null ? foundId.intValue() : -1;

            byte[] pathBytes = path.getBytes("utf-8");
            byte[] pathLengthBytes = CommonUtils.intToBytes(pathBytes.length);

            // Record layout: path length prefix, path bytes, then the content
            byte[] buffer = new byte[pathLengthBytes.length + pathBytes.length + content.length];
            System.arraycopy(pathLengthBytes, 0, buffer, 0, pathLengthBytes.length);
            System.arraycopy(pathBytes, 0, buffer, pathLengthBytes.length, pathBytes.length);
            System.arraycopy(content, 0, buffer, pathLengthBytes.length + pathBytes.length, content.length);

            if (recordId != -1) {
                recordStore.setRecord(recordId, buffer, 0, buffer.length);
            } else {
                recordId = recordStore.addRecord(buffer, 0, buffer.length);
                // Only newly added records need registering; an overwrite keeps the same ID.
                this.recordIds.put(path, CommonUtils.cachedInteger(recordId));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void reset(boolean restricted) {
        try {
            RecordStoreCache.restricted = restricted;
            if (this.recordIds != null && !this.recordIds.isEmpty()) {
                this.recordIds.clear();
            }

            // If deletion or reopening fails, the exception is swallowed, and the header field and
            // store may be left without a header record.
            RecordStore.deleteRecordStore(this.storeName);
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            this.writeHeader(store, "0");
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final byte[][] readEntries() {
        if (stopped) {
            return null;
        }

        if (restricted) {
            // While restricted, only the store whose name parses to 10 can be read.
            if (10 != this.storeId) {
                return null;
            }
        }

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, false);

            int numRecords = recordStore.getNumRecords();
            if (recordStore != null && numRecords > 1) {
                // The array has one slot per non-header record. For example, with records 1, 2 and
                // 4 and next ID 5, there are 2 slots. The loop tries IDs 2, 3 and 4, skips deleted
                // ID 3 through the caught InvalidRecordIDException, and fills slots 0 and 1.
                byte[][] entries = new byte[numRecords - 1][];
                int index = 0;
                int nextId = recordStore.getNextRecordID();
                // Entries start after the header record
                for (int i = 2; i <= nextId - 1; i++) {

                    if (stopped) {
                        return null;
                    }
                    try {
                        byte[] buffer = recordStore.getRecord(i);

                        byte[] pathLengthBytes = new byte[4];

                        // The first 4 bytes are read as the path length, so the entry layout
                        // depends on intToBytes producing 4 bytes.
                        System.arraycopy(buffer, 0, pathLengthBytes, 0, pathLengthBytes.length);

                        int pathLength = CommonUtils.bytesToInt(pathLengthBytes);
                        byte[] pathBytes = new byte[pathLength];
                        System.arraycopy(buffer, pathLengthBytes.length, pathBytes, 0, pathBytes.length);

                        String path = new String(pathBytes, "utf-8");
                        this.recordIds.put(path, CommonUtils.cachedInteger(i));
                        entries[index] = new byte[buffer.length - (pathLengthBytes.length + pathBytes.length)];
                        // The destination entries[index] is evaluated before index++, so both the
                        // target and its length refer to the same slot.
                        System.arraycopy(buffer, pathLengthBytes.length + pathBytes.length, entries[index], 0, entries[index++].length);
                    } catch (InvalidRecordIDException irie) {}
                }
                return entries;
            }
          return null;
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {}
        }
        return null;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged. The return
        // type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
