/*
 * Checks three player rules against the local HTTP server at STUB without starting the service:
 * playlist addresses resolve to their first stream, the station list wraps at both ends, and a
 * playlist address played directly yields no metadata callbacks.
 */
package com.valnorel.liderhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnorel.liderhost.model.RadioModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MediaPlayerWrapper;
import unnamed.PlayerManager;

/** The rules that the jobs rest on: playlists, the station list's ends, streams without metadata. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final String STUB = "http://127.0.0.1:8765";

    private final RadioHarness radio = new RadioHarness();

    @Test
    public void playlistLinksGiveTheirFirstStreamAndAFailedOneNull() {
        assertEquals(STUB + "/stream/jazz", new RadioModel("J", "", STUB + "/jazz.pls", "agent").getLinkRadio(radio.app));
        assertEquals(STUB + "/stream/rock", new RadioModel("R", "", STUB + "/rock.m3u", null).getLinkRadio(radio.app));
        // No station is called nowhere, so the server answers 404 and the resolution must give
        // null.
        assertNull(new RadioModel("N", "", STUB + "/nowhere.pls", null).getLinkRadio(radio.app));
    }

    @Test
    public void stationListWrapsAroundAtBothEnds() {
        RadioModel first = new RadioModel("A", "", STUB + "/stream/pop", null);
        RadioModel last = new RadioModel("B", "", STUB + "/stream/rock", null);
        PlayerManager.getInstance().setListRadios(Arrays.asList(first, last));
        // Previous from the starting position must land on the last station. The three manual
        // nexts then go first, last, first, so the list wraps at both ends.
        assertSame(last, PlayerManager.getInstance().getPreviousRadio());
        assertSame(first, PlayerManager.getInstance().getNextRadioManual());
        assertSame(last, PlayerManager.getInstance().getNextRadioManual());
        assertSame(first, PlayerManager.getInstance().getNextRadioManual());
    }

    @Test
    public void aStreamWithoutIcyMetaintGivesNoMetadata() throws Exception {
        List<MediaPlayerWrapper.SongInfo> titles = new ArrayList<>();
        MediaPlayerWrapper player = new MediaPlayerWrapper(radio.app, null);
        player.setListener(new MediaPlayerWrapper.Listener() {
            public void onPrepared() {
            }

            public void onCompleted() {
            }

            public void onError() {
            }

            public void onMetadata(MediaPlayerWrapper.SongInfo songInfo) {
                titles.add(songInfo);
            }
        });
        player.play(STUB + "/rock.m3u");
        // The second of waiting lets the player's background work reach the server. Idling the
        // main looper then runs the callbacks posted to it before the list is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        player.release();
        assertTrue(titles.isEmpty());
    }
}
