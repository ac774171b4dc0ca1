// Starts a sound on its own thread, for phones that are slow to start a player.
final class SoundThread extends Thread {
    private final int file;

    private final SoundPlayer player;

    SoundThread(int file, SoundPlayer player) {
        this.file = file;
        // Starting the player here keeps a slow start off the caller's thread.
        this.player = player;
    }

    public void run() {
        player.startPlayer(file);
    }
}
