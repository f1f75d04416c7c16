/*
 * Robolectric tests, driven through RadioHarness, of what YPYStreamService broadcasts about the
 * song now playing. One checks the notification's station and info lines as ICY titles arrive and
 * clear. The other checks the cover-art broadcasts, which depend on an API key, a title the lookup
 * can resolve, and an active network. Each test stops the service afterwards.
 */
package com.valnorel.liderhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Preferences;

/** The stream's title in the notification, and the song's cover art. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * Action suffix of the broadcast that carries the cover-art URL in "value", or null when none
     * is found.
     */
    private static final String COVER_ART = ".action.ACTION_UPDATE_COVER_ART";

    private final RadioHarness radio = new RadioHarness();

    @After
    public void stopPlaying() throws Exception {
        // Stopping after each test makes the next one start from a stopped service.
        radio.send(".action.ACTION_STOP");
    }

    @Test
    public void streamTitleFillsTheNotificationAndAnEmptyOneClearsIt() throws Exception {
        radio.launch();
        // While a title plays, the lines read "station | artist - song". After RESET_INFO the
        // second line falls back to the station's tags, and a title without " - " shows the song
        // alone.
        radio.await(".action.ACTION_UPDATE_INFO");
        assertEquals("Stub Pop FM | Stub Band - First Light", radio.lines());
        radio.await(".action.ACTION_RESET_INFO");
        assertEquals("Stub Pop FM | Pop, Hits", radio.lines());
        radio.await(".action.ACTION_UPDATE_INFO");
        assertEquals("Stub Pop FM | Interlude", radio.lines());
    }

    @Test
    public void coverArtIsTheLargestImageOnlyWithAKeyAKnownTrackAndANetwork() throws Exception {
        // The key is set before launch, so the first title's lookup already uses it.
        Preferences.getInstance(radio.app).setApiKey("test-key");
        radio.launch();
        // The expected URL is the last, largest image in the served track info.
        assertEquals("http://127.0.0.1:8765/art/daybreak-extralarge.png", radio.await(COVER_ART).getStringExtra("value"));
        // After each change of station, DIMINISH_LOADING comes after any look-up for the last one.
        radio.send(".action.ACTION_NEXT");
        // await resumes scanning after this match, so the next COVER_ART it finds belongs to the
        // new station.
        radio.await(".action.ACTION_DIMINISH_LOADING");
        assertEquals("http://127.0.0.1:8765/art/after-dark-extralarge.png", radio.await(COVER_ART).getStringExtra("value"));
        // The station's next title is one the lookup cannot resolve, so a null value is broadcast.
        assertNull(radio.await(COVER_ART).getStringExtra("value"));

        Preferences.getInstance(radio.app).setApiKey("");
        radio.send(".action.ACTION_PREVIOUS");
        radio.await(".action.ACTION_DIMINISH_LOADING");
        // With an empty key, a cover-art broadcast still comes, but with a null value.
        assertNull(radio.await(COVER_ART).getStringExtra("value"));

        // Clearing the shadow's active network makes NetworkUtils.isNetworkAvailable report
        // offline.
        shadowOf((ConnectivityManager) radio.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        radio.send(".action.ACTION_NEXT");
        radio.await(".action.ACTION_DIMINISH_LOADING");
        // Counting starts here, so the check below spans two title updates after the station
        // change.
        int from = radio.broadcasts.size();
        radio.await(".action.ACTION_UPDATE_INFO");
        radio.await(".action.ACTION_UPDATE_INFO");
        // Offline, titles still update, but no cover-art broadcast is sent at all.
        assertFalse(radio.actionsSince(from).contains(COVER_ART));
    }
}
