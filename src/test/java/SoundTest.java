import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Needs an audio output; on a machine without a sound card, an ALSA null device (see README).
public class SoundTest {
    private static Player current() throws Exception {
        // currentPlayer is private and static, so it is read by reflection.
        Field field = SoundPlayer.class.getDeclaredField("currentPlayer");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    @Test
    public void playOpStartsTheMappedPlayer() throws Exception {
        Phone.boot();
        CGame.screen = new GameScreen();
        new Phone().b(0x3f, 0xc6, 2, 50, 0x3f, 0xc6, 0, 0, 0x11).start();
        Phone.frame();
        Player player = current();
        // The player's class name is the only sign of which kind of player was made.
        assertTrue(player.getClass().getName().indexOf("Midi") >= 0);
        assertEquals(Player.STARTED, player.getState());
        assertEquals(1, GameData.soundLoopCount);
        // an id past s.map's sounds is ignored; sound off stops the player and later plays are ignored
        CGame.soundPlayer.playSound(5);
        // An ignored id leaves the same player current.
        assertEquals(player, current());
        new Phone().b(0x3f, 0xc6, 4, 0, 0x3f, 0xc6, 0, 0, 0x11).start();
        Phone.frame();
        assertTrue(!CGame.soundEnabled);
        // Turning sound off stops the running player.
        assertTrue(player.getState() != Player.STARTED);
    }
}
