/*
 * Keeps the sleep timer length in its own SharedPreferences file, named after the package plus
 * ".sleep" and separate from Preferences.
 */
package unnamed;

import android.content.Context;

/**
 * The sleep timer's length in minutes; 0 means off.
 */
public final class SleepTimerPrefs {

    private static final String KEY_SLEEP_MINUTES = "sleep_minutes";

    private SleepTimerPrefs() {
    }

    public static int getSleepMinutes(Context context) {
        return prefs(context).getInt(KEY_SLEEP_MINUTES, 0);
    }

    /**
     * Any int is stored as given, and apply writes it in the background.
     */
    public static void setSleepMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_SLEEP_MINUTES, minutes).apply();
    }

    private static android.content.SharedPreferences prefs(Context context) {
        // Looked up on each call; Android returns the cached instance for the same file name.
        return context.getSharedPreferences(context.getPackageName() + ".sleep", Context.MODE_PRIVATE);
    }
}
