package unnamed;

import com.valnorel.liderhost.model.RadioModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's playing session: the station list with its current position, the player, the loading
 * flag and the song now playing.
 */
public final class PlayerManager {

    private static final PlayerManager INSTANCE = new PlayerManager();

    private List<RadioModel> listRadios = new ArrayList<>();
    private int currentIndex;
    private MediaPlayerWrapper player;
    private boolean loading;
    private MediaPlayerWrapper.SongInfo songInfo;

    private PlayerManager() {
    }

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setListRadios(List<RadioModel> listRadios) {
        // Copied, so later changes to the caller's list don't reach the session.
        this.listRadios = new ArrayList<>(listRadios);
        // Reset so that the index always lies within the new list.
        currentIndex = 0;
    }

    /** The current station, null when there is none. */
    public synchronized RadioModel getNextRadio() {
        // Returns the current station without moving.
        return listRadios.isEmpty() ? null : listRadios.get(currentIndex);
    }

    public synchronized RadioModel getNextRadioManual() {
        return move(1);
    }

    public synchronized RadioModel getPreviousRadio() {
        return move(-1);
    }

    /**
     * The caller must hold the lock; only synchronized methods call this.
     */
    private RadioModel move(int step) {
        if (listRadios.isEmpty()) {
            return null;
        }
        // Adding the size keeps the sum from going negative: with 3 stations, index 0 and step -1
        // give (0 - 1 + 3) % 3 = 2, the last.
        currentIndex = (currentIndex + step + listRadios.size()) % listRadios.size();
        return listRadios.get(currentIndex);
    }

    public synchronized void setPlayer(MediaPlayerWrapper player) {
        this.player = player;
    }

    public synchronized void clearPlayer() {
        player = null;
    }

    public synchronized boolean isPlaying() {
        // Calls into the player while holding the lock.
        return player != null && player.isPlaying();
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized void setSongInfo(MediaPlayerWrapper.SongInfo songInfo) {
        this.songInfo = songInfo;
    }

    /** Forgets the player, the song and the loading flag; the stations stay. */
    public synchronized void release() {
        // Only drops the reference; releasing the player itself falls to whoever made it.
        player = null;
        songInfo = null;
        loading = false;
    }
}
