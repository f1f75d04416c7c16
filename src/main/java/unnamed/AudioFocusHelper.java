/*
 * Wraps AudioManager's focus calls for the music stream. requestFocus asks for full, lasting focus
 * and registers this object as the change callback. Each change that arrives becomes one
 * AudioFocusListener call. abandonFocus releases focus for this same callback object, so it must
 * be called on the helper that requested it.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music audio focus and hands its changes to an {@link AudioFocusListener}.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestFocus() {
        // Only AUDIOFOCUS_REQUEST_GRANTED gives true; any other result means focus was not
        // obtained.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onAudioFocusLost();
                break;
            // A transient loss without ducking passes false so the listener goes silent; the
            // can-duck case below passes true.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onAudioFocusDuck(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onAudioFocusDuck(true);
                break;
            // Any other value, such as a transient gain variant, is ignored.
            default:
                break;
        }
    }
}
