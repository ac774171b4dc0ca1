/*
 * Plays the game's sounds. /s.map maps each sound id to a file index and lists a format code for
 * every file. The constructor creates and realizes a Player for each file, named "/0", "/1" and so
 * on. playSound stops the current player and starts the one for the requested file, either at once
 * or through a SoundThread that later calls startPlayer. The volume, flags, loop count and current
 * player are static, so they are shared by all instances.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private static int loopCount;

    /**
     * Bit flags set from /id.ent through setFlags. Bit 2 prefetches players, bit 4 starts playback
     * on a SoundThread, and bit 128 lets playSound proceed without a preloaded player.
     */
    private static int flags;

    /**
     * Set while a SoundThread is starting a sound; playSound ignores requests until startPlayer
     * clears it.
     */
    private static boolean loadingSound = false;

    private Player[] players;

    private static Player currentPlayer;

    /**
     * Indexed by sound id; each value is the index of the file that id plays.
     */
    private static byte[] soundFiles;

    /**
     * One format code per file, which selects the MIME type when the players are created.
     */
    private static byte[] fileFormats;

    private static byte soundCount;

    private static byte fileCount;

    /**
     * Static and not reset inside the loop, so a format code outside the switch reuses the
     * previous file's type, or "0" for the first file.
     */
    private static String mimeType = "0";

    private int currentSoundIndex = -1;

    private static int volume = 100;

    private static boolean playStarted = false;

    /**
     * If /s.map cannot be read, the constructor returns before any players are made and before the
     * loop count and volume are set. A failure creating any player also stops the loop there,
     * leaving later entries null.
     */
    public SoundPlayer() {
        try {
            InputStream mapFile = GameData.openResource("/s.map");

            soundCount = (byte) mapFile.read();
            soundFiles = new byte[soundCount];

            for (int i = 0; i < soundCount; i++) {
                soundFiles[i] = (byte) mapFile.read();
            }

            fileCount = (byte) mapFile.read();
            fileFormats = new byte[fileCount];

            for (int i = 0; i < fileCount; i++) {
                fileFormats[i] = (byte) mapFile.read();
            }

            mapFile.close();

        } catch (Exception e) {
            return;
        }

        for (int i = 0; i < fileCount; i++) {
            // Any WAV, MPEG or AMR file clears flag bit 8.
            if ((fileFormats[i] == 7) || (fileFormats[i] == 8) || (fileFormats[i] == 9)) {
                flags &= ~8;
                break;
            }
        }
        // Clearing bit 128 just before the test means the preload block runs whenever this point
        // is reached.
        flags &= ~128;
        if ((flags & 128) == 0) {
            players = new Player[fileCount];
            System.err.println("preload all sounds");

            for (int i = 0; i < fileCount; i++) {
                switch (fileFormats[i]) {
                    case 3:
                        mimeType = "audio/x-tone";
                        break;
                    case 6:
                        mimeType = "audio/midi";
                        break;
                    case 7:
                        mimeType = "audio/x-wav";
                        break;
                    case 8:
                        mimeType = "audio/mpeg";
                        break;
                    case 9:
                        mimeType = "audio/amr";
                        break;
                }
                try {
                    InputStream soundStream = GameData.openResource("/" + Integer.toString(i));
                    players[i] = Manager.createPlayer(soundStream, mimeType);
                    players[i].realize();
                    // The game screen listens to every player, so a DEVICE_UNAVAILABLE event
                    // pauses and then resumes the game.
                    players[i].addPlayerListener(CGame.screen);
                    if ((flags & 2) != 0) {
                        players[i].prefetch();
                    }
                } catch (Exception e) {
                    return;
                }
            }
            System.err.println("preload all sounds done");
        }
        loopCount = GameData.soundLoopCount;

        setVolume(100);
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!playStarted && (loopCount == 1)) {
                return;
            }

        } else if (event == PlayerListener.STARTED) {
            playStarted = false;
        }
    }

    /**
     * A negative id stops the sound that is playing. Ids at or beyond soundCount, and file indexes
     * out of range, are ignored, as are all requests while a threaded start is pending.
     */
    public final void playSound(int soundId) {
        if (fileCount == 0) {
            return;
        }
        if (soundId >= soundCount) {
            return;
        }
        if (loadingSound) {
            // Already init new sound, please wait...
            return;
        }
        if (soundId < 0) {
            if (currentSoundIndex >= 0) {
                try {
                    stopPlayer(currentPlayer);
                    currentSoundIndex = -1;
                } catch (Exception e) {
                }
            }
            return;
        }

        int file = soundFiles[soundId];
        if ((file < 0) || (file >= fileCount)) {
            return;
        }

        // A file with no preloaded player is only played when flag bit 128 is set.
        if (((flags & 128) != 0) || ((players != null) && (players[file] != null))) {
            if (currentPlayer != null) {
                stopPlayer(currentPlayer);
            }
            playStarted = true;
            if ((flags & 4) == 0) {
                startPlayer(file);
            } else {
                // The guard is raised before the thread starts, so a second request cannot begin
                // while this one is loading.
                loadingSound = true;
                SoundThread soundThread = new SoundThread(file, this);
                soundThread.start();
            }
            return;
        }
    }

    /**
     * Uses the preloaded player for the file: it sets the volume and loop count, rewinds to the
     * start and begins playback. loadingSound is cleared after the try block, so a failed start
     * still unblocks playSound.
     */
    public final void startPlayer(int file) {
        try {
            currentPlayer = players[file];

            if (currentPlayer == null) {
                return;
            }

            currentPlayer.addPlayerListener(CGame.screen);
            currentPlayer.addPlayerListener(this);

            VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");

            if (vc != null) {
                vc.setLevel(volume);
            }

            loopCount = GameData.soundLoopCount;
            // A loop count of -1 from GameData is turned into 50000 repeats.
            if (loopCount == -1) {
                loopCount = 50000;
            }

            currentPlayer.setLoopCount(loopCount);

            // Rewinding can fail on some players; the error is ignored so playback still starts
            // from wherever the player is.
            try {
                currentPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }

            currentPlayer.start();
            currentSoundIndex = file;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadingSound = false;
    }

    /**
     * Stops the player and rewinds it to the start, ignoring any error.
     */
    private static void stopPlayer(Player player) {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0L);
            }
        } catch (Exception soundError) {
        }
    }

    public final void stopAll() {
        stopPlayer(currentPlayer);

        if (players == null) {
            return;
        }

        for (int i = 0; i < fileCount; i++) {
            stopPlayer(players[i]);
        }
    }

    /**
     * Stores the level clamped to 0 to 100; it is applied to the current player's VolumeControl at
     * the next startPlayer.
     */
    public static void setVolume(int level) {
        volume = level;
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
    }

    public static void setLoopCount(int i) {
        loopCount = i;
    }

    public static int getFlags() {
        return flags;
    }

    public static void setFlags(int i) {
        flags = i;
    }

    /**
     * Closes the current player and every preloaded one, nulling each reference; playSound then
     * finds no players and plays nothing unless flag bit 128 is set.
     */
    public final void closeAll() {
        try {
            if (currentPlayer != null) {
                currentPlayer.close();
                currentPlayer = null;
            }
        } catch (Exception soundError) {
        }

        if (players == null) {
            return;
        }
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }
        } catch (Exception e) {
        }
    }
}
