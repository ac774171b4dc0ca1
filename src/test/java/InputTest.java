/*
 * Key-handling tests. Key codes go through the map chosen by loadKeyMap into GameScreen's static
 * per-action arrays and lastPressedIndex, and a script reads those flags and stores the results in
 * globals. A fresh GameScreen becomes the current screen before each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class InputTest {
    private GameScreen screen;

    @Before
    public void phone() throws Exception {
        Phone.boot();
        screen = CGame.screen = new GameScreen();
        GameScreen.loadKeyMap(0);
    }

    @Test
    public void keyMapLookupSetsTheActionAndAnyKey() throws Exception {
        screen.keyPressed('6');
        // With map 0, '6' sets action 1, and slot 30 is set as well; an unmapped key such as 'A'
        // leaves slot 30 at 0.
        assertEquals(1, GameScreen.keyState[1]);
        assertEquals(1, GameScreen.heldKeys[1]);
        assertEquals(1, GameScreen.keyState[30]);
        assertEquals(1, GameScreen.lastPressedIndex);
        screen.keyReleased('6');
        assertEquals(0, GameScreen.keyState[1]);
        assertEquals(1, GameScreen.releasedKeys[1]);
        screen.keyPressed('A');
        assertEquals(0, GameScreen.keyState[30]);
        // Map 1 sends the same '6' to action 0 instead of action 1.
        GameScreen.loadKeyMap(1);
        screen.keyPressed('6');
        assertEquals(1, GameScreen.keyState[0]);
        assertEquals(0, GameScreen.keyState[1]);
    }

    @Test
    public void scriptTestsHeldReleasedAndDownKeys() throws Exception {
        // 0x13 held (and consumes it), 0x2e released, 0x2f down, 0x3f54 the last pressed action (key 5 is FIRE, 4, and 12)
        new Phone().at("loop").b(0x00, 1, 0, 0x00, 2, 0, 0x00, 3, 0)
                .b(0x13, 4).a("held").at("h").b(0x2e, 4).a("released").at("r").b(0x2f, 4).a("down").at("d")
                .b(0x3f, 0x54, 4).export(1, 0).export(2, 1).export(3, 2).export(4, 3).b(0x11, 0x05).a("loop")
                .at("held").b(0x00, 1, 1, 0x05).a("h")
                .at("released").b(0x00, 2, 1, 0x05).a("r")
                .at("down").b(0x00, 3, 1, 0x05).a("d")
                .start();
        // Keys are cleared first, so the first frame sees only the press of '5'.
        GameScreen.clearKeys(false);
        screen.keyPressed('5');
        Phone.frame();
        assertEquals(1, GameData.globalValues[0]);
        assertEquals(0, GameData.globalValues[1]);
        assertEquals(1, GameData.globalValues[2]);
        assertEquals(12, GameData.globalValues[3]);
        // The key is still down, but the held test now fails because the first frame's test
        // consumed it.
        Phone.frame();
        assertEquals(0, GameData.globalValues[0]);
        screen.keyReleased('5');
        Phone.frame();
        // After the release, the released test passes and the down test fails.
        assertEquals(1, GameData.globalValues[1]);
        assertEquals(0, GameData.globalValues[2]);
    }

    @Test
    public void keysAreDroppedWhileInputIsBlocked() throws Exception {
        GameScreen.inputBlockUntil = System.currentTimeMillis() + 10000;
        screen.keyPressed('6');
        // The block time is cleared right after the press, so the following tests are not blocked
        // by it.
        GameScreen.inputBlockUntil = 0;
        assertEquals(0, GameScreen.keyState[1]);
    }
}
