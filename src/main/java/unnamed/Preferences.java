/*
 * A lazily built, process-wide store of two settings in a private SharedPreferences file named
 * after the package plus ".prefs". Writes use apply, so a change is visible to reads at once and
 * reaches disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings: single radio mode and the cover-art API key that the user enters.
 */
public final class Preferences {

    private static final String KEY_SINGLE_RADIO_MODE = "single_radio_mode";
    private static final String KEY_API_KEY = "api_key";

    private static Preferences instance;

    private final SharedPreferences sharedPreferences;

    private Preferences(Context context) {
        // Android caches SharedPreferences by file name, so reads here see values written through
        // any other handle to the same file.
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".prefs", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity. The first
            // caller fixes the instance for the whole process.
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSingleRadioMode() {
        return sharedPreferences.getBoolean(KEY_SINGLE_RADIO_MODE, false);
    }

    public void setSingleRadioMode(boolean singleRadioMode) {
        sharedPreferences.edit().putBoolean(KEY_SINGLE_RADIO_MODE, singleRadioMode).apply();
    }

    public String getApiKey() {
        // An unset key reads as "".
        return sharedPreferences.getString(KEY_API_KEY, "");
    }

    public void setApiKey(String apiKey) {
        sharedPreferences.edit().putString(KEY_API_KEY, apiKey).apply();
    }
}
