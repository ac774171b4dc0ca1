/*
 * Persistence tests. They cover a script saving and loading its buffer as record "C4M0", a script
 * checking whether a named record or resource exists, and SaveStore rewriting its version slot on
 * reset. The emulator runs with in-memory RMS, so records live only as long as the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theScriptSavesAndLoadsItsBuffer() throws Exception {
        // a missing record loads as zeros; a saved value comes back after the buffer was changed
        Phone p = new Phone();
        p.b(0x3f, 0x26, 1, 0x15, 1, 0x3f, 0x03, 2, 0).b(0x3f, 0x02, 77, 0, 0x3f, 0x26, 0, 0x15, 3)
                .b(0x3f, 0x02, 5, 0, 0x3f, 0x26, 1, 0x3f, 0x03, 4, 0)
                .export(1, 0).export(2, 1).export(3, 2).export(4, 3).b(0x11).start();
        assertNull(RecordStore.loadRecord("C4M0"));
        Phone.frame();
        assertEquals(1, GameData.globalValues[0]);
        assertEquals(0, GameData.globalValues[1]);
        assertEquals(1, GameData.globalValues[2]);
        assertEquals(77, GameData.globalValues[3]);
        // The saved record's first byte holds the 77 the script stored.
        assertEquals(77, RecordStore.loadRecord("C4M0")[0]);
    }

    @Test
    public void resourceOrRecordCheck() throws Exception {
        Phone.boot();
        // The record is written directly, so the script's check on "kept" finds it.
        RecordStore.saveRecord("kept", new byte[] {1}, 0, 1, true);
        new Phone().b(0x3f, 0xc2, 7).s("kept").b(0x15, 1, 0x3f, 0xc2, 7).s("/d0").b(0x15, 2)
                .b(0x3f, 0xc2, 7).s("none").b(0x15, 3).export(1, 0).export(2, 1).export(3, 2).b(0x11).start();
        Phone.frame();
        assertEquals(1, GameData.globalValues[0]);
        assertEquals(1, GameData.globalValues[1]);
        assertEquals(0, GameData.globalValues[2]);
    }

    @Test
    public void settingsOlderThanTheEngineAreReset() throws Exception {
        Phone.boot();
        // Two little-endian ints: (byte) 1000 is 0xe8 and 1000 >> 8 is 3, giving 1000 in slot 0
        // and 9 in slot 1.
        RecordStore.saveRecord("settings", new byte[] {(byte) 1000, 1000 >> 8, 0, 0, 9, 0, 0, 0}, 0, 8, true);
        SaveStore.open();
        SaveStore.load();
        assertEquals(1000, SaveStore.getInt(0));
        assertEquals(9, SaveStore.getInt(1));
        // reset(0) rewrites the record as a single int holding 1036, so slot 1 now reads 0 through
        // getInt's default for out-of-range slots.
        SaveStore.reset(0);
        SaveStore.load();
        assertEquals(1036, SaveStore.getInt(0));
        assertEquals(0, SaveStore.getInt(1));
    }
}
