/*
 * Runs the shipped MIDlet as the phone would. startApp is called on the CGame that Phone.boot
 * created, the game's own loop advances GameScreen.frameCounter, and the tests press keys from the
 * test thread. Timing rests on waitFrames, which polls the counter instead of synchronising with
 * the loop, and all tests share one started game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The shipped game, started as the phone starts it.
public class StartTest {
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        CGame.instance.startApp();
        screen = CGame.screen;
        // Five frames give startup time to finish before any test runs.
        waitFrames(5);
    }

    private static void waitFrames(int frames) throws InterruptedException {
        int end = GameScreen.frameCounter + frames;
        // The wait is bounded at 200 × 50 ms = 10 s, so a stalled loop shows up as a failed
        // assertion rather than a hang.
        for (int i = 0; i < 200 && GameScreen.frameCounter < end; i++) {
            Thread.sleep(50);
        }
    }

    private static void press(int keyCode) throws InterruptedException {
        // The key stays down for six frames, so the game's loop sees it held, and two more frames
        // pass after the release.
        screen.keyPressed(keyCode);
        waitFrames(6);
        screen.keyReleased(keyCode);
        waitFrames(2);
    }

    @Test
    public void startsLoadsItsDataAndRunsTheFrameLoop() throws Exception {
        assertEquals(1036, SaveStore.getInt(0));
        assertEquals("CGame", GameData.getText(0));
        assertEquals("CGame", GameData.getText(1));
        int frame = GameScreen.frameCounter;
        waitFrames(3);
        assertTrue(GameScreen.frameCounter >= frame + 3);
        assertTrue(GameScreen.running);
    }

    @Test
    public void arrowKeysMoveTheSpriteAndFireSaves() throws Exception {
        int camera = GameData.cameraX;
        press(-3);
        assertTrue(GameData.cameraX < camera);
        // The save count is the first byte of "C4M0", or 0 when the record does not exist yet.
        int saves = RecordStore.recordExists("C4M0") ? RecordStore.loadRecord("C4M0")[0] : 0;
        press(-5);
        assertEquals(saves + 1, RecordStore.loadRecord("C4M0")[0]);
        assertEquals("Saves: " + (saves + 1), GameData.getText(2));
    }

    @Test
    public void keyZeroSwitchesToTheReversedKeyMap() throws Exception {
        press('0');
        int camera = GameData.cameraX;
        press(-3);
        assertTrue(GameData.cameraX > camera);
        // Pressing '0' again restores the original map, so later tests see the usual arrow
        // direction.
        press('0');
    }

    @Test
    public void hidingPausesAndSilencesShowingResumes() throws Exception {
        Thread.sleep(1100);
        assertTrue(CGame.soundEnabled);
        CGame.instance.pauseApp();
        assertTrue(!CGame.soundEnabled);
        // Pausing sets the held flag of slot 31, and showNotify then sets its released flag.
        assertEquals(1, GameScreen.heldKeys[31]);
        screen.showNotify();
        assertTrue(CGame.soundEnabled);
        assertEquals(1, GameScreen.releasedKeys[31]);
        screen.hideNotify();
        assertTrue(!CGame.soundEnabled);
        screen.showNotify();
        assertTrue(CGame.soundEnabled);
    }
}
