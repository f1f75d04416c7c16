/*
 * Small network helpers: a connectivity check, a blocking GET that returns the body as text, and a
 * whole-stream reader.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The whole body of a GET, sent with the User-Agent header when one is given.
     */
    public static String downloadString(String url, String userAgent) throws IOException {
        // getInputStream sends the GET, and an HTTP error status there throws an IOException to
        // the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            return readString(connection.getInputStream());
        } finally {
            // Runs on success and on failure alike, after the body has been read in full.
            connection.disconnect();
        }
    }

    public static String readString(InputStream in) {
        // The \A delimiter (start of input) makes the first token the entire stream; an empty
        // stream gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
