/*
 * Keeps one record per name, always record 1, in the phone's record store. loadRecord returns null
 * when the store is absent or holds no record, and saveRecord adds the first record or overwrites
 * record 1. Both close the store in a finally block, so it is closed even when reading or writing
 * throws.
 */
import javax.microedition.rms.RecordStoreException;

// The script's saves: one record a name in the phone's record store.
final class RecordStore {
    static byte[] loadRecord(String name) throws RecordStoreException {
        // Checking the list first avoids openRecordStore throwing for a store that does not exist.
        if (!recordExists(name)) {
            return null;
        }
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void saveRecord(String name, byte[] data, int offset, int length, boolean create)
            throws RecordStoreException {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, create);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, length);
            } else {
                store.setRecord(1, data, offset, length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static boolean recordExists(String name) {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
