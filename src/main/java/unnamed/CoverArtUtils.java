package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Finds a song's album image through a track.getInfo web API in Last.fm's form.
 */
public final class CoverArtUtils {

    /** The web API's address; runs and tests point it at the stand-in server. */
    public static String endpoint = "https://ws.audioscrobbler.com/2.0/";

    private CoverArtUtils() {
    }

    /**
     * The largest album image URL, or null when there is none or the call fails.
     */
    public static String getCoverArtUrl(String song, String artist, String apiKey) {
        try {
            // Each value is URL-encoded and a null one is sent empty; artist "AC/DC" goes out as
            // "AC%2FDC".
            String url = endpoint + "?method=track.getInfo&format=json&api_key=" + encode(apiKey)
                    + "&artist=" + encode(artist) + "&track=" + encode(song);
            // A body that isn't JSON, or one without "track" or "album", throws and ends in null.
            JSONObject album = new JSONObject(NetworkUtils.downloadString(url, null))
                    .getJSONObject("track").getJSONObject("album");
            JSONArray images = album.getJSONArray("image");
            // The images are listed from the smallest to the largest.
            for (int i = images.length() - 1; i >= 0; i--) {
                // optString gives "" for a missing "#text", so that entry is passed over for the
                // next smaller one.
                String link = images.getJSONObject(i).optString("#text");
                if (!link.isEmpty()) {
                    return link;
                }
            }
        } catch (Exception e) {
            Logger.d("CoverArtUtils", "no cover art: " + e);
        }
        return null;
    }

    private static String encode(String value) throws Exception {
        // A null value is encoded as empty instead of throwing.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
