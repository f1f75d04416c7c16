/*
 * Plays one stream URL through a MediaPlayer. A second HTTP connection to the same URL, on its own
 * daemon thread, reads the ICY metadata blocks interleaved with the audio and extracts the stream
 * title. setListener must be called before play, because play's failure path and the metadata
 * thread both use the listener. Titles are split into artist and song and are posted only when
 * they change. release sets a shared volatile flag and disconnects the metadata connection, which
 * ends the reading loop and drops events still queued.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one stream on {@link MediaPlayer} and reads the stream's ICY metadata (the song now
 * playing) beside it. Every event reaches the {@link Listener} on the main thread.
 */
public class MediaPlayerWrapper {

    /**
     * Mutable holder for one parsed title; toSongInfo never fills coverArt, so it stays null here.
     */
    public static class SongInfo {
        public String song;
        public String artist;
        public String coverArt;
    }

    public interface Listener {
        void onPrepared();

        void onCompleted();

        void onError();

        /** The stream's title changed; null for an empty title. */
        void onMetadata(SongInfo songInfo);
    }

    private final Context context;
    private final String userAgent;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Read by the metadata thread and by posted runnables, so volatile makes release visible to
     * them without locking.
     */
    private volatile boolean released;
    /**
     * Written by the metadata thread so that release, running on another thread, can disconnect it
     * and unblock a pending read.
     */
    private volatile HttpURLConnection metadataConnection;

    public MediaPlayerWrapper(Context context, String userAgent) {
        // Only the application context is kept, and setDataSource uses it.
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompleted());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError();
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
    }

    /** Sets the stream and prepares it asynchronously; a link that can't be set is an error. */
    public void play(String url) {
        try {
            Map<String, String> headers = new HashMap<>();
            // Without a user agent no header is added, and MediaPlayer sends its default.
            if (userAgent != null) {
                headers.put("User-Agent", userAgent);
            }
            mediaPlayer.setDataSource(context, Uri.parse(url), headers);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The error is posted, not called directly, so it arrives on the main thread after
            // play returns; the metadata reader is not started.
            mainHandler.post(listener::onError);
            return;
        }
        // The reader opens its own connection, so the stream is downloaded twice while metadata is
        // read.
        Thread reader = new Thread(() -> readMetadata(url), "icy-metadata");
        // A daemon thread does not keep the process's JVM from exiting if release is never called.
        reader.setDaemon(true);
        reader.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void start() {
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        // The flag is checked first so a released MediaPlayer is never queried.
        return !released && mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        // The flag is set before disconnecting, so the reader loop and any queued onMetadata post
        // see it and stop.
        released = true;
        HttpURLConnection connection = metadataConnection;
        if (connection != null) {
            // Disconnecting makes a reader blocked in readFully fail with an IOException and exit.
            connection.disconnect();
        }
        mediaPlayer.release();
    }

    /**
     * Opens the stream again asking for ICY metadata: after every icy-metaint bytes of audio come
     * a length byte (times 16) and that many bytes holding StreamTitle='...';.
     */
    private void readMetadata(String url) {
        HttpURLConnection connection = null;
        try {
            // The connection is published before the request goes out, so release can disconnect
            // it while headers or body are awaited.
            connection = (HttpURLConnection) new URL(url).openConnection();
            metadataConnection = connection;
            // Icy-MetaData: 1 asks the server to interleave metadata. The request is sent when a
            // header is first read below.
            connection.setRequestProperty("Icy-MetaData", "1");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Reading this header sends the request. A server that gives no icy-metaint yields 0,
            // and the thread ends without metadata.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            // One buffer of exactly metaInt bytes is reused to skip each audio block; the audio
            // itself is discarded.
            byte[] audio = new byte[metaInt];
            String lastTitle = null;
            while (!released) {
                in.readFully(audio);
                // The length byte counts 16-byte units, so 0 means no metadata in this block, 3
                // means 48 bytes follow, and the maximum is 255 × 16 = 4080.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                // A zero-length block decodes to "", which has no StreamTitle, so streamTitle
                // returns null and the last title stands.
                String title = streamTitle(new String(metadata, StandardCharsets.UTF_8));
                // Only a changed title is posted. An empty title differs from a real one, so it is
                // posted too, as null from toSongInfo.
                if (title != null && !title.equals(lastTitle)) {
                    lastTitle = title;
                    SongInfo songInfo = toSongInfo(title);
                    mainHandler.post(() -> {
                        // Rechecked on the main thread, because release may run between posting
                        // and delivery.
                        if (!released) {
                            listener.onMetadata(songInfo);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // End of stream, a disconnect from release, or a network failure all end the thread
            // here, and no error reaches the listener.
            Logger.d("MediaPlayerWrapper", "metadata ended: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Takes the text between StreamTitle=' and the next "';". For example, "StreamTitle='Band -
     * Song';StreamUrl='';" gives "Band - Song". Without the terminator, the rest of the block is
     * taken, and trim strips trailing NUL padding.
     */
    private static String streamTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        return metadata.substring(start, end < 0 ? metadata.length() : end).trim();
    }

    /** "Artist - Song" split at the first " - "; no artist without one; null for an empty title. */
    private static SongInfo toSongInfo(String title) {
        if (title.isEmpty()) {
            return null;
        }
        SongInfo songInfo = new SongInfo();
        // Example: "Stub Band - First Light" has " - " at index 9, giving artist "Stub Band" and
        // song "First Light" from index 12. "Interlude" has none, so its artist stays null.
        int dash = title.indexOf(" - ");
        songInfo.artist = dash < 0 ? null : title.substring(0, dash).trim();
        // Only the first " - " splits, so "A - B - C" gives artist "A" and song "B - C".
        songInfo.song = dash < 0 ? title : title.substring(dash + 3).trim();
        return songInfo;
    }
}
