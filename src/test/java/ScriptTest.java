/*
 * Interpreter tests. Each builds a bytecode program with Phone, starts it, runs one or more
 * frames, and checks the values the program exported into GameData.globalValues or its text slots.
 * global reads the array that Phone.export writes to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    private static int global(int i) {
        return GameData.globalValues[i];
    }

    @Test
    public void runsItsScriptFrameByFrame() throws Exception {
        new Phone().b(0x05).a("main")
                .at("sub").b(0x17, 10, 2, 0x0f)
                .at("drawer").b(0x12, 0, 0, 0, 0x19, 0, 0x11, 0x05).a("drawer")
                .at("main").b(0x00, 10, 5, 0x00, 11, 0, 0x0a, 10, 3, 0x07).a("sub").b(0x35).a("drawer")
                .b(0x3f, 0x50, 2 + 2, 0 + 2).b(0x3f, 0xf0, 0x7d).s("MIDlet-Name").b(1 + 2).export(10, 0)
                .at("loop").b(0x0b, 11).export(11, 1).b(0x11, 0x05).a("loop")
                .start("first", "", "");
        Phone.frame();
        Phone.frame();
        int pixel = Phone.pixel(Phone.frame(), 8, 8);
        // Global 1 should equal the number of frames run, three, since the loop part stores its
        // counter once per pass.
        assertEquals(16, global(0));
        assertEquals(3, global(1));
        assertEquals("first", GameData.getText(2));
        // Text 1 holds "CGame", read from the MIDlet-Name property in the jad loaded by
        // Phone.boot.
        assertEquals("CGame", GameData.getText(1));
        assertEquals(0xff8c00, pixel);
    }

    @Test
    public void operandModesReadRegistersLocalsAndImmediates() throws Exception {
        // mode 1 resolves every operand; mode 2 a mask of them; 60..119 are the thread's own
        new Phone().b(0x00, 20, 3, 0x00, 61, 9, 0x40, 21, 61, 0xbf, 2, 0x27, 1, 5, 20)
                .b(0x03, 22).b(0x34, 0x12).b(0x3f, 0x15, 23, 0x78, 0x56, 0x34, 0x12)
                .export(21, 0).export(22, 1).export(23, 2).b(0x11)
                .start();
        Phone.frame();
        assertEquals(9, global(0));
        // The immediates are little-endian: 0x34, 0x12 reads as 0x1234, and 0x78, 0x56, 0x34, 0x12
        // reads as 0x12345678.
        assertEquals(0x1234, global(1));
        assertEquals(0x12345678, global(2));
        assertEquals(5, global(3));
    }

    @Test
    public void arithmeticAndTests() throws Exception {
        new Phone().b(0x00, 1, 7, 0x0c, 1, 2, 0x17, 1, 6, 0x18, 1, 4, 0x3f, 0x61, 1, 5, 0x1e, 1, 3, 0x1f, 1, 1)
                .b(0x00, 2, 5, 0x06, 2, 5, 0x15, 3, 0x0e, 2, 5, 0x15, 4, 0x10, 2, 4, 0x15, 5, 0x18, 2, 0)
                .b(0x00, 6, -3 & 0xff, 0x3f, 0x4c, 6)
                .export(1, 0).export(3, 1).export(4, 2).export(5, 3).export(2, 4).export(6, 5).b(0x11)
                .start();
        Phone.frame();
        // ((7 - 2) * 6 / 4) % 5 = 2, << 3 = 16, >> 1 = 8; division by zero leaves the value
        assertEquals(8, global(0));
        assertEquals(1, global(1));
        assertEquals(0, global(2));
        assertEquals(1, global(3));
        assertEquals(5, global(4));
        // The -3 operand was written as the single byte 253.
        assertEquals(3, global(5));
    }

    @Test
    public void jumpsAndSwitchTables() throws Exception {
        Phone p = new Phone();
        // relative jump forward over a store, then back once
        p.b(0x00, 1, 0, 0x00, 2, 0).b(0x04, 4).b(0x00, 1, 99).b(0x0b, 2)
                .b(0x06, 2, 2, 0x01, 1, 3).b(0x44, 9);
        // 0x25: value 2 in 1..3 takes the second offset; 0x3f14: the case of value 7
        p.b(0x25, 2, 1, 0, 3, 0).b(8, 0, 15, 0, 22, 0, 29, 0).b(0x00, 4, 0, 0x05).a("list")
                .b(0x00, 4, 1, 0x05).a("list").b(0x00, 4, 2, 0x05).a("list").b(0x00, 4, 3);
        p.at("list").b(0x3f, 0x14, 7, 2, 0).b(5, 0, 7, 0, 7, 0, 12, 0).b(0x00, 5, 0, 0x11).b(0x00, 5, 55)
                .b(0x08, 4, 0x3f, 0x13, 4).a("no").b(0x00, 6, 1).at("no")
                .export(1, 0).export(2, 1).export(4, 2).export(5, 3).export(6, 4).b(0x11)
                .start();
        Phone.frame();
        assertEquals(0, global(0));
        assertEquals(2, global(1));
        assertEquals(2, global(2));
        assertEquals(55, global(3));
        assertEquals(1, global(4));
    }

    @Test
    public void threadsSpawnEndAndAreSortedByLayer() throws Exception {
        // each thread appends its mark to text slot 0 when it runs; once sorted, layer 1 runs before layer 2
        new Phone().b(0x31, 2).a("two").b(0x31, 1).a("one").b(0x35).a("ender").b(0x3f, 0x50, 2, 3)
                .at("main").b(0x11, 0x05).a("main")
                .at("one").b(0x3f, 0x93, 1, 1, 2, 4, 0).b(0x11, 0x05).a("one")
                .at("two").b(0x3f, 0x93, 1, 1, 2, 5, 0).b(0x11, 0x05).a("two")
                .at("ender").b(0x32)
                .start("", "", "1", "2");
        Phone.frame();
        // Before sorting, the threads run in spawn order, so "2" is appended before "1".
        assertEquals("21", GameData.getText(0));
        GameData.setText(0, "");
        Phone.frame();
        assertEquals("12", GameData.getText(0));
        // The thread that ended leaves its slot in ScriptThread.threads empty.
        assertNull(ScriptThread.threads[3]);
    }

    @Test
    public void callsNestAndReturn() throws Exception {
        new Phone().b(0x00, 1, 0, 0x07).a("outer").b(0x0b, 1).export(1, 0).b(0x11)
                .at("outer").b(0x07).a("inner").b(0x0a, 1, 10, 0x0f)
                .at("inner").b(0x0a, 1, 100, 0x0f)
                .start();
        Phone.frame();
        // 111 is 100 + 10 + 1, one addition per call level, so each return resumed right after its
        // call.
        assertEquals(111, global(0));
    }

    @Test
    public void quittingEndsTheGame() throws Exception {
        new Phone().b(0x3f, 0x18).start();
        // running is set beforehand so that clearing it is observable, and it is restored
        // afterwards because it is static and shared with later tests.
        GameScreen.running = true;
        Phone.frame();
        assertTrue(!GameScreen.running);
        GameScreen.running = true;
    }

    @Test
    public void textOps() throws Exception {
        // length, character, number parsing and the text operations on slots
        new Phone().b(0x3f, 0xb1, 1, 2).b(0x3f, 0x34, 2, 2, 1).b(0x3f, 0x8e, 1, 3, 3).b(0x3f, 0x8e, 1, 2, 4, 0x15, 7)
                .b(0x3f, 0x93, 1, 0, 2, 4, 0, 0x15, 5).b(0x3f, 0x93, 1, 0, 2, 3, 0, 0x15, 6)
                .b(0x3f, 0x93, 1, 2, 3, 0, 42).b(0x3f, 0x93, 1, 1, 3, 2, 0).b(0x3f, 0x50, 5 + 2, 4 + 2)
                .export(1, 0).export(2, 1).export(3, 2).export(5, 3).export(6, 4).export(7, 5).b(0x11)
                .start("abc", "-12", "abc", "", "abcdefghijklmnopqrstuvwxyz", "", "kept");
        Phone.frame();
        assertEquals(3, global(0));
        assertEquals('b', global(1));
        assertEquals(-12, global(2));
        assertEquals(1, global(3));
        assertEquals(0, global(4));
        assertEquals(0, global(5));
        // Text 1 starts as "-12", then 42 and "abc" are appended to it.
        assertEquals("-1242abc", GameData.getText(1));
        // a copy into a shorter slot stops at its end
        assertEquals("abcdefghijklmnopqrstuvwx", GameData.getText(5));
        assertEquals("kept", GameData.getText(6));
    }

    @Test
    public void stateSwitchReloadsTheGameForTheNewState() throws Exception {
        new Phone().b(0x3f, 0x0b, 1).start();
        Phone.frame();
        // The frame only flags the reload; GameData.reload performs it and clears the flag.
        assertTrue(GameScreen.pendingReload);
        GameData.reload();
        assertTrue(!GameScreen.pendingReload);
        assertEquals("State 1", GameData.getText(0));
        assertEquals(0, ScriptThread.activeIds[0]);
        // gameState is static, so it is put back to 0 for the tests that follow.
        GameData.gameState = 0;
    }

    @Test
    public void appPropertyMissingLeavesTheText() throws Exception {
        new Phone().b(0x3f, 0xf0, 0x7d).s("No-Such").b(2, 0x15, 1).export(1, 0).b(0x11).start("kept");
        Phone.frame();
        assertEquals(0, global(0));
        // A missing property leaves global 0 at 0 and the target text unchanged.
        assertEquals("kept", GameData.getText(0));
        assertNull(CGame.instance.getAppProperty("No-Such"));
    }
}
