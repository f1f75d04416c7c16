package unnamed;

/**
 * Told by {@link AudioFocusHelper} when the music audio focus changes.
 */
public interface AudioFocusListener {

    /**
     * Focus came back after any kind of loss.
     */
    void onAudioFocusGained();

    /**
     * A loss of unknown length, as AUDIOFOCUS_LOSS reports it.
     */
    void onAudioFocusLost();

    /**
     * A transient loss: with canDuck true playback may go on quietly, else it must go silent.
     */
    void onAudioFocusDuck(boolean canDuck);
}
