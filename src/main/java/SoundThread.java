// Starts a sound on its own thread, for phones that are slow to start a player.
final class SoundThread extends Thread {
    private final int type;

    private final SoundPlayer player;

    SoundThread(int type, SoundPlayer player) {
        this.type = type;
        this.player = player;
    }

    public void run() {
        player.startPlayer(type);
    }
}
