import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store helpers. Each call opens the store, does one operation and closes it again.
 */
public final class SaveData {
    public static boolean exists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public static void create(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Returns 0 while the store does not exist. */
    public static int getRecordCount(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public static void addRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void setRecord(String name, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Returns record id, or null when it cannot be read. */
    public static byte[] getRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }
}
