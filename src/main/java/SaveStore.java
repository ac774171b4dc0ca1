import java.io.ByteArrayInputStream;

// The engine's settings: a record of ints whose slot 0 holds the version that wrote it.
final class SaveStore {
    static final int VERSION = 1036;

    private static final String NAME = "settings";

    private static int[] values = new int[0];

    static void open() {
        try {
            javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
        } catch (Exception e) {
        }
    }

    static void load() {
        try {
            byte[] data = RecordStore.loadRecord(NAME);
            values = new int[data.length / 4];
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            for (int i = 0; i < values.length; i++) {
                values[i] = GameData.readInt(in);
            }
        } catch (Exception e) {
            values = new int[0];
        }
    }

    static int getInt(int slot) {
        return slot < values.length ? values[slot] : 0;
    }

    // Writes a fresh record: every int zero but the current version in the given slot.
    static void reset(int slot) {
        values = new int[slot + 1];
        values[slot] = VERSION;
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        try {
            RecordStore.saveRecord(NAME, data, 0, data.length, true);
        } catch (Exception e) {
        }
    }
}
