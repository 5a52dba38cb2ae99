import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Thin wrapper around the Manager/Player sound API with volume control and
 * format-aware track loading (MIDI / AMR / WAV).
 */
public final class SoundPlayer implements PlayerListener {

    public Player player;
    public boolean playing;
    public boolean looping;
    public VolumeControl volumeControl;
    public int volume = 100;
    public String currentFile;

    public SoundPlayer() {
        // No player exists yet, so setLevel throws and volume simply stays 100 until a track
        // loads.
        this.setVolume(this.volume);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Looping restarts from the listener, except while the pause menu is open.
        if (event == PlayerListener.END_OF_MEDIA && !GameScreen.pauseMenuOpen) {
            if (this.looping) {
                this.play();
            } else {
                this.playing = false;
            }
        }
    }

    /** Sets the output volume (0..100, device dependent). */
    public final void setVolume(int level) {
        try {
            this.volumeControl.setLevel(level);
            // Stored only after a successful call, so volume holds the last level that was
            // actually applied.
            this.volume = level;
        } catch (Exception ignored) { }
        return;
    }

    /** Opens the resource and prefetches the player for the requested file. */
    public final void loadTrack(String fileName) {
        this.currentFile = fileName;
        try {
            String dataType = "";
            // The type comes from a substring match anywhere in the name; an unknown extension
            // gives the content type "audio/".
            if (fileName.indexOf(".mid") >= 0) {
                dataType = "midi";
            } else if (fileName.indexOf(".amr") >= 0) {
                dataType = "AMR";
            } else if (fileName.indexOf(".wav") >= 0) {
                dataType = "x-wav";
            }

            this.player = Manager.createPlayer(
                    Runtime.getRuntime().getClass()
                            .getResourceAsStream(GameCanvas.resourcePrefix + fileName),
                    "audio/" + dataType);
            this.player.realize();
            this.player.prefetch();
            // The listener is attached after prefetch; any failure before this line leaves player
            // either null or without a listener.
            this.player.addPlayerListener(this);
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        } catch (Exception ignored) { }
    }

    public final void play() {
        try {
            // stop() closes the player, so replaying reloads the file and reapplies the stored
            // volume.
            if (this.player.getState() == Player.CLOSED) {
                this.loadTrack(this.currentFile);
                this.setVolume(this.volume);
            }
            this.player.start();
            this.playing = true;
        } catch (Exception ignored) { }
        return;
    }

    public final void stop() {
        try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            this.playing = false;
        } catch (Exception ignored) { }
        return;
    }

    /** Stops playback and frees the native handle. */
    public final void release() {
        try {
            this.stop();
            // stop() already closes the player; these calls may throw on a closed player, and the
            // exception would skip setting player to null.
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception ignored) { }
        return;
    }

    /** Triggers a device vibration for the given duration (milliseconds). */
    public static void vibrate(int time) {
        try {
            GameMidlet.display.vibrate(time);
        } catch (Exception ignored) { }
        return;
    }
}
