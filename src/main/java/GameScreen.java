/*
 * Runs the game's main loop on a full-screen canvas and turns device key events into per-action
 * flag arrays that the rest of the game reads. At startup, run() loads the save store, reads key
 * codes and sound flags from /id.ent, builds the key table from /k.map, and sizes the view. It
 * then renders and paces each frame until running goes false. Key codes pass through setKeyState
 * into keyState, heldKeys and releasedKeys, which clearKeys resets. onPause and onResume, reached
 * from visibility callbacks and media events, save and restore the sound setting and set slot 31.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static Graphics screenGraphics;

    private static int lastCommand = -1;

    private static String debugLog = "";

    /**
     * While the current time is below this value, key presses and releases are dropped and every
     * key flag is cleared instead.
     */
    public static long inputBlockUntil = 0;

    private static boolean paused = false;

    /**
     * Three device key codes per action, giving 30 actions over 90 slots; loadKeyMap fills the
     * first 81, so the last nine keep their zero from allocation.
     */
    private static short[] keyMap;

    /**
     * Set to 1 when a key for that action goes down; slot 30 marks any mapped key, 31 marks a
     * pause and 33 marks key code 32.
     */
    public static byte[] heldKeys;

    /**
     * Set to 1 when a key for that action is released, using the same slot layout as heldKeys;
     * onResume sets slot 31 here.
     */
    public static byte[] releasedKeys;

    /**
     * Current up or down state per action: 1 while a mapped key is held, 0 after it is released.
     */
    public static byte[] keyState;

    public static int lastPressedIndex;

    public static int frameCounter = 0;

    /**
     * Target length of one loop pass in milliseconds; run() waits for whatever part of it
     * rendering did not use.
     */
    private static int frameDelay = 68;

    private Thread gameThread;

    public static boolean pendingReload = false;

    public static Image backBuffer;

    private long fpsWindowStart = 0;

    private long lastFrameTime = 0;

    private long framesInWindow = 0;

    private static int fps;

    private int fpsAverage;

    private long lastFpsSample = 0;

    private long lastPaintTime = 0;

    private long paintsInSecond = 0;

    /**
     * Ten device key codes read from /id.ent; with defaults, slots 0 to 4 hold the platform codes
     * for left, right, up, down and fire.
     */
    private static int[] keyCodes = new int[10];

    private static boolean firstFrame = true;

    public static byte mode = 0;

    public static long startTime = 0;

    private static int animFrame = 0;

    private static int lastFirstFrame = 0;

    private static int animPos = 0;

    /**
     * Together with the next two fields, this lets loadKeyMap skip rereading /k.map when the same
     * record and the same GameData.keyMapId were loaded last time.
     */
    private static int cachedMapIndex = -1;

    private static int cachedMapVersion = -1;

    private static boolean mapDirty = false;

    private boolean initialized = false;

    /**
     * Time of the last press of the keyCodes[4] key; show and hide notifications that arrive soon
     * after it are ignored.
     */
    private static long lastActionTime = 0;

    /**
     * -1 when no sound state is saved; otherwise 1 or 0 for whether sound was on when onPause
     * muted it.
     */
    public static byte pendingSoundMode = -1;

    /**
     * Guards against nested paints; it is set while a game frame is drawn and is reset on every
     * exit from paint.
     */
    private static boolean painting = false;

    public static boolean running = true;

    /**
     * paint draws only after paintCounter reaches this value; with the default 0, every call
     * draws.
     */
    public static int paintInterval = 0;

    public static int paintCounter = 0;

    private static boolean suspended = false;

    private static long lastUpdateTime = 0;

    /**
     * Ring of the last 16 per-second frame counts, indexed by historyIndex.
     */
    private int[] fpsHistory = new int[16];

    private int historyIndex = 0;

    private static boolean startupLogged = false;

    /**
     * Filled at most once, by the first crash that reaches run()'s catch block.
     */
    private static String crashReport = "";

    private static boolean isNonStandardWidth() {
        return CGame.screen.getWidth() != 240;
    }

    /**
     * Scans /id.ent for an entry whose reference size is 240x320 and whose first four key codes
     * map to left, right, up and down on this device. The matching entry, or the first entry when
     * useDefaults is set, supplies the sound flags. Without a match, keyCodes 0 to 4 are replaced
     * with the platform codes. Returns whether a real match was found.
     */
    private boolean checkIdentity(boolean useDefaults) {
        boolean identified = false;
        try {
            InputStream idFile = GameData.openResource("/id.ent");
            int entryCount = idFile.read();
            for (int n = 0; n < entryCount; n++) {
                // The leading int of each entry is read only to advance past it.
                GameData.readInt(idFile);
                int refW = GameData.readInt(idFile);
                int refH = GameData.readInt(idFile);
                for (int k = 0; k < 10; k++) {
                    keyCodes[k] = GameData.readInt(idFile);
                }
                try {
                    // getGameAction throws IllegalArgumentException for a code the device does not
                    // know, so such an entry simply fails to match.
                    if (refW == 240 && refH == 320
                            && getGameAction(keyCodes[0]) == LEFT
                            && getGameAction(keyCodes[1]) == RIGHT
                            && getGameAction(keyCodes[2]) == UP
                            && getGameAction(keyCodes[3]) == DOWN) {
                        identified = true;
                    }
                } catch (IllegalArgumentException iae) {
                }

                if (identified || useDefaults) {
                    if (!identified) {
                        keyCodes[0] = getKeyCode(LEFT);
                        keyCodes[1] = getKeyCode(RIGHT);
                        keyCodes[2] = getKeyCode(UP);
                        keyCodes[3] = getKeyCode(DOWN);
                        keyCodes[4] = getKeyCode(FIRE);
                    }

                    // A selected entry ends with one flags byte and six ignored bytes. The loop
                    // then stops, so later entries are never read.
                    int flags = idFile.read();
                    SoundPlayer.setFlags(flags);
                    idFile.read();
                    idFile.read();
                    idFile.read();
                    idFile.read();
                    idFile.read();
                    idFile.read();
                    break;
                }
                // An entry that is not selected has its 8 trailing bytes skipped, so the next
                // entry starts at its id int.
                idFile.skip(8);
            }
            idFile.close();
        } catch (Exception idError) {
        }

        return identified;
    }

    /**
     * Loads one 81-byte key record from /k.map. Each record is preceded by its id byte, and the
     * file is read until the id equals key. Stored values 1 to 19 are replaced by keyCodes[value -
     * 1]; 0 and values of 20 or more are kept as literal codes. For example, a stored 3 becomes
     * keyCodes[2], the up code. Returns false if the file is missing, the id is not found, or
     * reading fails.
     */
    public static boolean loadKeyMap(int key) {
        if (cachedMapIndex == key && cachedMapVersion == GameData.keyMapId && !mapDirty) {
            return true;
        }
        int found = -1;
        InputStream mapFile;
        int byteVal = 0;
        try {
            mapFile = GameData.openResource("/k.map");
            if (mapFile == null) {
                return false;
            }
            cachedMapIndex = key;
            cachedMapVersion = GameData.keyMapId;
            mapDirty = false;
            while (found != key) {
                found = mapFile.read();
                if (found == -1) {
                    return false;
                }
                if (key != found) {
                    // A record with the wrong id is skipped whole, so the next read() lands on the
                    // following id byte.
                    mapFile.skip(81);
                }
            }
            for (int i = 0; i < 81; i++) {
                byteVal = mapFile.read();
                if (byteVal < 20 && byteVal != 0) {
                    byteVal = keyCodes[byteVal - 1];
                }
                keyMap[i] = (short) byteVal;
            }
            mapFile.close();
        } catch (Exception mapError) {
            return false;
        }
        return true;
    }

    public GameScreen() {
        super(false);
        screenGraphics = getGraphics();
        setFullScreenMode(true);
        // The arrays are allocated here and not at declaration, so the input methods only work
        // after a GameScreen has been built.
        keyMap = new short[90];
        keyState = new byte[34];
        heldKeys = new byte[34];
        releasedKeys = new byte[34];
        gameThread = new Thread(this);
    }

    public final void startThread() {
        try {
            gameThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Marks every action that has keyCode among its three slots. Action n uses keyMap[3n] to
     * keyMap[3n+2]; for example, a code stored at keyMap[7] sets action 2. Presses also set the
     * latch in heldKeys, and releases set the latch in releasedKeys. One key code may drive
     * several actions.
     */
    private static void setKeyState(int keyCode, byte state) {
        int actionIndex = 0;

        // Swap the direction key codes when the screen width is not 240
        if (isNonStandardWidth()) {
            // The mapping is -1 to -3, -2 to -4, -3 to -2 and -4 to -1.
            if (keyCode == -1) {
                keyCode = -3;
            } else if (keyCode == -2) {
                keyCode = -4;
            } else if (keyCode == -3) {
                keyCode = -2;
            } else if (keyCode == -4) {
                keyCode = -1;
            }
        }

        // Zero is dropped here, which also keeps the unfilled zero slots of keyMap from ever
        // matching.
        if (keyCode == 0) {
            return;
        }

        if (state != 0) {
            if (keyCode == 32) {
                keyState[33] = 1;
                keyState[30] = 1;
                heldKeys[33] = 1;
                heldKeys[30] = 1;
            }
            for (int i = 0; i < keyMap.length; i += 3) {
                if ((keyMap[i] == keyCode) || (keyMap[i + 1] == keyCode) || (keyMap[i + 2] == keyCode)) {
                    // Any game key sets ANY_KEY flag (30)
                    keyState[actionIndex] = 1;
                    keyState[30] = 1;
                    heldKeys[actionIndex] = 1;
                    heldKeys[30] = 1;
                    // Only actions 0 to 12 update lastPressedIndex; higher actions change the
                    // flags without changing it.
                    if (actionIndex < 13) {
                        lastPressedIndex = actionIndex;
                    }
                }
                actionIndex++;
            }
        } else {
            if (keyCode == 32) {
                keyState[33] = 0;
                keyState[30] = 0;
                releasedKeys[33] = 1;
                releasedKeys[30] = 1;
            }
            for (int i = 0; i < keyMap.length; i += 3) {
                if ((keyMap[i] == keyCode) || (keyMap[i + 1] == keyCode) || (keyMap[i + 2] == keyCode)) {
                    // Any game key clears ANY_KEY flag (30)
                    keyState[actionIndex] = 0;
                    keyState[30] = 0;
                    releasedKeys[actionIndex] = 1;
                    releasedKeys[30] = 1;
                }
                actionIndex++;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (inputBlockUntil > System.currentTimeMillis()) {
            clearKeys(false);
            return;
        }
        if (keyCode == keyCodes[4]) {
            lastActionTime = System.currentTimeMillis();
        }

        setKeyState(keyCode, (byte) 1);
    }

    public final void keyReleased(int keyCode) {
        if (inputBlockUntil > System.currentTimeMillis()) {
            clearKeys(false);
            return;
        }
        setKeyState(keyCode, (byte) 0);
    }

    /**
     * Resets slots 0 to 32 of all three arrays, so slot 33 is left as it is. With keepSuspend,
     * slot 31 is also kept, which leaves the pause and resume marker readable.
     */
    public static void clearKeys(boolean keepSuspend) {
        for (int i = 0; i < 33; i++) {
            if (i != 31 || !keepSuspend) {
                keyState[i] = heldKeys[i] = releasedKeys[i] = 0;
            }
        }
    }

    /**
     * Undoes onPause: it clears the flags, raises the resume marker in releasedKeys, and restores
     * the sound setting that onPause saved. pendingSoundMode then goes back to -1 so the next
     * pause can save again.
     */
    private static void onResume() {
        if (System.currentTimeMillis() < GameData.notifyBlockUntil) {
            return;
        }

        suspended = false;
        clearKeys(true);
        releasedKeys[31] = 1;
        releasedKeys[30] = 1;

        if (pendingSoundMode != -1) {
            CGame.soundEnabled = (pendingSoundMode != 0);
        }
        pendingSoundMode = -1;
        if (CGame.soundPlayer != null) {
            CGame.soundPlayer.stopAll();
        }
        painting = false;
        suspended = false;
    }

    /**
     * Clears the flags, raises the pause marker in heldKeys and mutes sound. The sound state is
     * saved only if nothing is saved already, so repeated pauses keep the setting from before the
     * first one.
     */
    public static void onPause() {
        if (System.currentTimeMillis() < GameData.notifyBlockUntil) {
            return;
        }
        clearKeys(true);
        heldKeys[31] = 1;
        heldKeys[30] = 1;

        suspended = true;

        if (pendingSoundMode == -1) {
            pendingSoundMode = (byte) (CGame.soundEnabled ? 1 : 0);
            CGame.soundEnabled = false;
        }

        if (CGame.soundPlayer != null) {
            CGame.soundPlayer.stopAll();
        }
    }

    protected final void showNotify() {
        if (System.currentTimeMillis() < GameData.notifyBlockUntil) {
            return;
        }
        // A show event within 50 ms of a fire-key press is ignored; the hide check below uses a
        // 1000 ms window.
        if (lastActionTime + 50L > System.currentTimeMillis()) {
            return;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        onResume();
    }

    protected final void hideNotify() {
        if (System.currentTimeMillis() < GameData.notifyBlockUntil) {
            return;
        }
        if (lastActionTime + 1000L > System.currentTimeMillis()) {
            return;
        }
        onPause();
    }

    public final void renderFrame() {
        paint(screenGraphics);
        flushGraphics();
    }

    /**
     * Draws the loading screen: a cleared background, an animation, and a progress bar, with each
     * part enabled by its own GameData switch.
     */
    private void drawScene(Graphics g) {
        if (GameData.clearBackground) {
            g.setClip(0, 0, GameData.viewWidth, GameData.viewHeight);
            g.setColor(GameData.backgroundRed, GameData.backgroundGreen, GameData.backgroundBlue);
            // The fill is a square as wide as the larger view side plus one, so it covers the
            // whole view in either orientation.
            int size = GameData.viewWidth > GameData.viewHeight ? GameData.viewWidth : GameData.viewHeight;
            g.fillRect(0, 0, size + 1, size + 1);
        }
        if (GameData.showAnimation && GameData.animation != null) {
            int first = GameData.animFirstFrame;
            int frameCount = GameData.animFrameCount;
            int step = GameData.animFrameStep;
            if (GameData.animLoop) {
                // A change of first frame restarts the loop. For example, with first 0, count 4
                // and step 1, frames 0 to 3 are drawn; then animPos reaches 4, wraps to 0, and is
                // raised to step.
                if (first != lastFirstFrame) {
                    animPos = 0;
                }
                lastFirstFrame = first;
                animFrame = animPos + first;
                animPos += step;
                if (animPos >= frameCount * step) {
                    animPos = first;
                }
                if (animPos < first) {
                    animPos = (frameCount - 1) * step;
                }
                if (animPos == 0) {
                    animPos = step;
                }
            } else {
                int progress = GameData.progress;
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 100) {
                    progress = 100;
                }
                // Progress picks the frame. For example, with first 0, count 4, step 2 and
                // progress 50, the frame is 0 + 2 * (4 * 50 / 100) = 4, so frames 4 and 5 are
                // drawn.
                animFrame = first + (step * (frameCount * progress / 100));
            }
            g.setClip(0, 0, 240, 320);
            for (int n = 0; n < step; n++) {
                GameData.animation.drawFrame(g, animFrame, GameData.animX, GameData.animY);
                animFrame++;
            }
        }
        if (GameData.showProgressBar && GameData.progress >= 0) {
            int barWidth = GameData.viewWidth - GameData.barLeft - GameData.barRight;
            // The bar sits barBottom*2 pixels above the view's bottom edge.
            int barY = GameData.viewHeight - (GameData.barBottom * 2);
            // For example, if barWidth is 200 and barPadding is 2, the inner width is 196, so
            // progress 50 fills 98 pixels, drawn 97 wide because of the -1 below.
            int fillWidth = (((barWidth - (GameData.barPadding * 2)) * GameData.progress) / 100);
            g.setClip(GameData.barLeft - 1, barY - 1, barWidth + 1, GameData.barHeight + 1);
            if (GameData.barFillBackground) {
                g.setColor(GameData.barBackgroundRed, 0, 0);
                g.fillRect(GameData.barLeft, barY, barWidth, GameData.barHeight);
            }
            g.setColor(GameData.barBorderRed, GameData.barBorderGreen, GameData.barBorderBlue);
            g.drawRect(GameData.barLeft - 1, barY - 1, barWidth + 1, GameData.barHeight + 1);
            int barHeight = GameData.barHeight - (GameData.barPadding * 2);
            g.setColor(GameData.barEmptyRed, 0, 0);
            g.fillRect(GameData.barLeft + GameData.barPadding, barY + GameData.barPadding,
                    barWidth - (GameData.barPadding * 2) - 1, barHeight);
            g.setColor(GameData.barFillRed, GameData.barFillGreen, GameData.barFillBlue);
            g.fillRect(GameData.barLeft + GameData.barPadding, barY + GameData.barPadding, fillWidth - 1, barHeight);
        }
    }

    /**
     * During loading, only the loading scene is drawn. Otherwise, once initialization is done,
     * borders are filled once and GameData.draw renders into the back buffer when redraw is set.
     * The buffer is then copied to the screen. When there is no back buffer, drawing goes straight
     * to g.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        try {
            paintCounter++;
            if (paintCounter >= paintInterval) {
                if (firstFrame) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    firstFrame = false;
                }

                if (running) {
                    if (GameData.loading) {
                        if (backBuffer != null) {
                            drawScene(backBuffer.getGraphics());
                            drawBackBuffer(g);
                        } else {
                            drawScene(g);
                        }
                    } else if (initialized && !painting) {
                        painting = true;
                        int screenW = GameData.screenWidth;
                        int screenH = GameData.screenHeight;

                        try {
                            if (backBuffer != null) {
                                Graphics bg = backBuffer.getGraphics();
                                if (GameData.clearBorders) {
                                    bg.setColor(GameData.borderRed, GameData.borderGreen, GameData.borderBlue);
                                    bg.setClip(0, 0, screenW, screenH);
                                    bg.fillRect(0, 0, screenW, GameData.borderTop); // Top
                                    bg.fillRect(0, GameData.borderTop, GameData.borderLeft, screenH); // Left
                                    bg.fillRect(screenW - GameData.borderRight, GameData.borderTop,
                                            GameData.borderRight, screenH); // Right
                                    bg.fillRect(GameData.borderLeft, screenH - GameData.borderBottom,
                                            screenW, GameData.borderBottom); // Bottom
                                    // The border fill runs once per request: the flag is cleared
                                    // after a single pass.
                                    GameData.clearBorders = false;
                                }
                                if (GameData.redraw) {
                                    GameData.draw(bg);
                                }

                                drawBackBuffer(g);
                            } else {
                                if (GameData.redraw) {
                                    GameData.draw(g);
                                }
                            }
                            lastPaintTime = System.currentTimeMillis();
                            paintsInSecond++;

                            // paintsInSecond is restarted roughly every second, counting paints
                            // within the current second.
                            if (lastPaintTime - lastFpsSample > 999L) {
                                paintsInSecond = 0L;
                                lastFpsSample = System.currentTimeMillis();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        painting = false;
                    }
                }
            }
        } catch (Exception e) {
        }
        painting = false;
    }

    /**
     * Copies the back buffer to the screen, shifted 6 pixels right when the screen width is not
     * 240.
     */
    private void drawBackBuffer(Graphics g) {
        int xOffset = 0;
        if (isNonStandardWidth()) {
            xOffset = 6;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), xOffset, 0, 0, 0);
    }

    /**
     * Initialization runs only on the first call, before initialized is set. The loop then repeats
     * until running is false or something is thrown. Either exit ends with onPause and CGame.quit.
     */
    public final void run() {
        if (!initialized) {
            setFullScreenMode(true);

            SaveStore.open();
            SaveStore.load();
            // A stored version number below SaveStore.VERSION causes save slot 0 to be reset.
            if (SaveStore.getInt(0) < SaveStore.VERSION) {
                SaveStore.reset(0);
            }

            clearKeys(false);
            running = true;
            startTime = System.currentTimeMillis();

            boolean identOk = checkIdentity(false);
            if (!identOk) {
                System.err.println("ident failed");
                // A second pass with defaults takes the sound flags and remaining codes from the
                // first entry and the direction and fire codes from the platform.
                checkIdentity(true);
            }
            loadKeyMap(0);
            CGame.init();
            GameData.screenWidth = 240;
            GameData.screenHeight = 320;

            if (GameData.viewWidth == 0) {
                GameData.viewWidth = GameData.screenWidth;
            }
            if (GameData.viewHeight == 0) {
                GameData.viewHeight = GameData.screenHeight;
            }
            // View size is the fixed 240x320 screen divided by GameData.scale; for example, scale
            // 2 gives a 120x160 view.
            GameData.viewWidth = GameData.screenWidth / GameData.scale;
            GameData.viewHeight = GameData.screenHeight / GameData.scale;

            GameData.clipX = 0;
            GameData.clipY = 0;
            GameData.clipWidth = GameData.viewWidth;
            GameData.clipHeight = GameData.viewHeight;

            clearKeys(false);
            GameData.init();
            ScriptThread.init();

            initialized = true;
        }

        try {
            do {
                if (!running) {
                    break;
                }
                if (!startupLogged) {
                    startupLogged = true;
                }

                long frameEnd = System.currentTimeMillis();

                // While paused but visible, the loop waits a second and retries the show logic,
                // which resumes once the block windows have passed.
                if (suspended && CGame.screen.isShown()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException irEx) {
                    }
                    showNotify();
                }

                if (pendingReload) {
                    GameData.reload();
                }

                lastFrameTime = System.currentTimeMillis();
                framesInWindow++;
                // fps holds the number of loop passes counted in the last window longer than 999
                // ms.
                if (lastFrameTime - fpsWindowStart > 999L) {
                    fps = (int) framesInWindow;
                    framesInWindow = 0L;
                    fpsWindowStart = System.currentTimeMillis();
                }

                historyIndex++;
                // Masking with 15 wraps the index over the 16 history slots.
                historyIndex &= 15;
                // fpsAverage holds the sum of the last 16 samples: the value leaving the slot is
                // subtracted before the new one is added.
                fpsAverage -= fpsHistory[historyIndex];
                fpsAverage += fps;
                fpsHistory[historyIndex] = fps;

                renderFrame();
                lastUpdateTime = System.currentTimeMillis();

                // For example, with frameDelay 68 and a 20 ms render, the wait is 48 ms; a 70 ms
                // render gives -2, which is raised to the 5 ms minimum.
                long delay = frameDelay - (lastUpdateTime - frameEnd);
                if (delay <= 5L) {
                    delay = 5L;
                }

                long limit = System.currentTimeMillis() + delay;
                // The loop yields in a tight cycle instead of sleeping until the deadline has
                // passed.
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() <= limit);
            } while (running);
        } catch (Throwable error) {
            error.printStackTrace();
            if (crashReport.length() == 0) {
                crashReport = "crashed: \n" + error.toString() + " \n" + error.getMessage();
                crashReport = crashReport + "\nlastCommand=" + lastCommand;
                crashReport = crashReport + "\n" + debugLog;
            }
        }
        onPause();
        CGame.quit();
    }

    /**
     * When the audio device becomes unavailable, the game is paused and then resumed after 100 ms,
     * which stops all sounds and clears the key flags.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            try {
                onPause();
                Thread.sleep(100L);
                onResume();
            } catch (InterruptedException interruptEx) {
            }
        }
    }
}
