/*
 * Keeps named byte records in one RMS record store, with an in-memory Hashtable mapping each name
 * to its record ID. open and close are counted, so nested users share one handle: the store is
 * opened on the first open and closed when the count returns to zero. put, get, update and remove
 * need the store open. get and remove also need the name in the index. Errors are swallowed, and
 * get returns null on a miss.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreCache {
    private RecordStore store;
    private String name;
    private Hashtable index;
    private int openCount;

    public RecordStoreCache(String name) {
        this.name = name;
        this.index = new Hashtable();
        this.openCount = 0;
    }

    /**
     * Returns true only when this call opened the store; a call on an already open store returns
     * false. The count rises whatever the outcome, so each open needs a matching close.
     */
    public final boolean open() {
        boolean opened = false;
        ++this.openCount;
        if(this.store == null) {
            try {
                this.store = RecordStore.openRecordStore(this.name, true);
                opened = true;
            } catch (RecordStoreFullException fullError) {
                this.store = null;
                // A full store is recovered only when it is named temp, which openTempStore
                // deletes and reopens empty.
                opened = this.openTempStore(this.name);
            } catch (RecordStoreException storeError) {
                // Only an exception whose class name contains RecordStoreException, such as the
                // base class itself but not RecordStoreNotFoundException, deletes the store and
                // clears the index.
                if(storeError.getClass().getName().indexOf("RecordStoreException") != -1) {
                    try {
                        RecordStore.deleteRecordStore(this.name);
                    } catch (Exception deleteError) {
                        deleteError.printStackTrace();
                    }

                    this.index.clear();
                    this.store = null;
                    opened = false;
                }

                storeError.printStackTrace();
            } catch (Exception e) {
                this.store = null;
            }
        }

        return opened;
    }

    private boolean openTempStore(String storeName) {
        boolean opened = false;
        if("temp".equals(storeName)) {
            try {
                RecordStore.deleteRecordStore(storeName);
                this.index.clear();
            } catch (Exception e) {
                ;
            }

            try {
                this.store = RecordStore.openRecordStore(storeName, true);
                opened = true;
            } catch (Exception e) {
                this.store = null;
            }
        }

        return opened;
    }

    public final boolean close() {
        boolean closed = false;
        --this.openCount;
        // If closeRecordStore throws, store stays set and false is returned.
        if(this.openCount == 0 && this.store != null) {
            try {
                this.store.closeRecordStore();
                this.store = null;
                closed = true;
            } catch (Exception e) {
            }
        }

        return closed;
    }

    public final void delete() {
        try {
            // An open handle is closed first, since an open store cannot be deleted.
            if(this.store != null) {
                this.store.closeRecordStore();
            }
            this.store = null;
            RecordStore.deleteRecordStore(this.name);
            // The index is cleared only if deleteRecordStore succeeds.
            this.index.clear();
        } catch (Exception e) {
            ;
        }

    }

    public final void put(String name, byte[] data) {
        try {
            // Needs strictly more free space than data.length, or nothing is stored. Each call
            // adds a new record and points the name at its new ID, while update rewrites the
            // record already mapped to the name.
            if(name != null && data != null && this.store != null && this.store.getSizeAvailable() > data.length) {
                int recordId = this.store.addRecord(data, 0, data.length);
                this.index.put(name, new Integer(recordId));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final byte[] get(String name) {
        byte[] data = null;
        if(name != null && this.store != null && this.index.get(name) != null) {
            int recordId = ((Integer)this.index.get(name)).intValue();

            try {
                // RMS record IDs start at 1, so a stored ID of 0 or less is treated as absent.
                if(recordId > 0) {
                    data = this.store.getRecord(recordId);
                }
            } catch (Exception e) {
                ;
            }
        }

        return data;
    }

    public final void remove(String name) {
        if(name != null && this.index.get(name) != null && this.store != null) {
            int recordId = ((Integer)this.index.get(name)).intValue();

            try {
                if(recordId > 0) {
                    this.store.deleteRecord(recordId);
                }
            } catch (Exception e) {
                ;
            } finally {
                // The name leaves the index even when deleteRecord fails.
                this.index.remove(name);
            }

        }
    }

    public final void update(String name, byte[] data) {
        try {
            if(name != null && data != null && this.store != null && this.store.getSizeAvailable() > data.length) {
                // A name not yet indexed is added through put, which checks the space again.
                if(this.index.get(name) == null) {
                    this.put(name, data);
                } else {
                    int recordId = ((Integer)this.index.get(name)).intValue();
                    this.store.setRecord(recordId, data, 0, data.length);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both size getters return 0 while the store is closed or when the query fails.
     */
    public final int getAvailableSize() {
        int size = 0;
        if(this.store != null) {
            try {
                size = this.store.getSizeAvailable();
            } catch (Exception e) {
                ;
            }
        }

        return size;
    }

    public final int getSize() {
        int size = 0;
        if(this.store != null) {
            try {
                size = this.store.getSize();
            } catch (Exception e) {
                ;
            }
        }

        return size;
    }

    /**
     * Returns the live table, so changes the caller makes change the cache. setIndex replaces the
     * table, and the IDs in it must belong to this store for get and remove to reach the right
     * records.
     */
    public final Hashtable getIndex() {
        return this.index;
    }

    public final void setIndex(Hashtable index) {
        this.index = index;
    }
}
