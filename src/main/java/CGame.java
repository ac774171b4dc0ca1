/*
 * The MIDlet that starts and ends the game. The first start builds the game screen, shows it and
 * starts its thread, and later starts only show it again. Pause and destroy are passed to the
 * screen's static state, and quit stops and closes all sounds before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGame extends MIDlet {
    public static CGame instance;

    public static GameScreen screen;

    public static boolean soundEnabled = true;

    public static SoundPlayer soundPlayer;

    public CGame() {
        // quit calls notifyDestroyed through this reference, so the constructor must have run
        // before quit is called.
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.startThread();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
        GameScreen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }

    public static void createPlayer() {
        soundPlayer = new SoundPlayer();
    }

    public static void init() {
        if (soundEnabled) {
            createPlayer();
        }
    }

    public static void quit() {
        if (soundPlayer != null) {
            soundPlayer.stopAll();
            soundPlayer.closeAll();
        }
        instance.notifyDestroyed();
    }
}
