/*
 * Runs the radio service end to end through RadioHarness. Each test launches it, sends action
 * strings and waits with await for an action. It then checks radio.lines(), PlayerManager's
 * playing flag and the notification. The @After hook restores the locale and sends a stop, so no
 * test leaves a station playing for the next one.
 */
package com.valnorel.liderhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import unnamed.ExecutorProvider;
import unnamed.PlayerManager;
import unnamed.Preferences;

/** Start, play, next and previous, stop, and the notification. */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {

    private final RadioHarness radio = new RadioHarness();
    /**
     * Read when JUnit builds the instance for a test, before any test changes the default, so
     * stopPlaying can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void stopPlaying() throws Exception {
        Locale.setDefault(locale);
        radio.send(".action.ACTION_STOP");
    }

    @Test
    public void launcherLoadsStationsAndPlaysTheFirst() throws Exception {
        radio.launch();
        radio.await(".action.ACTION_LOADING");
        radio.await(".action.ACTION_PLAY");
        assertTrue(radio.lines().startsWith("Stub Pop FM |"));
        assertTrue(PlayerManager.getInstance().isPlaying());
    }

    @Test
    public void nextAndPreviousWalkTheStationList() throws Exception {
        radio.launch();
        radio.await(".action.ACTION_PLAY");
        radio.send(".action.ACTION_NEXT");
        radio.await(".action.ACTION_PLAY");
        assertTrue(radio.lines().startsWith("Stub Jazz |"));
        radio.send(".action.ACTION_PREVIOUS");
        radio.await(".action.ACTION_PLAY");
        assertTrue(radio.lines().startsWith("Stub Pop FM |"));
    }

    @Test
    public void stopEndsTheServiceAndNoStationIsAnError() throws Exception {
        radio.launch();
        radio.await(".action.ACTION_PLAY");
        radio.send(".action.ACTION_STOP");
        radio.await(".action.ACTION_STOP");
        assertTrue(shadowOf(radio.service).isStoppedBySelf());
        assertNull(radio.notification());
        assertFalse(PlayerManager.getInstance().isPlaying());

        // With an empty list there is no station to play. The last broadcast is read right after
        // send with no await, so the error has to be out by the time send returns.
        PlayerManager.getInstance().setListRadios(Collections.emptyList());
        radio.send(".action.ACTION_PLAY");
        assertEquals(".action.ACTION_ERROR", radio.broadcasts.get(radio.broadcasts.size() - 1).getStringExtra("KEY_ACTION"));
    }

    @Test
    public void aStopWhileTheStationLoadsMakesNoPlayer() throws Exception {
        // The test relies on the disk executor running its tasks in order. This blocking task is
        // queued before launch, so whatever launch queues there waits until after the stop has
        // been sent.
        Semaphore resolving = new Semaphore(0);
        ExecutorProvider.getInstance().getDiskExecutor().execute(resolving::acquireUninterruptibly);
        radio.launch();
        radio.send(".action.ACTION_STOP");
        resolving.release();
        // A second task queued behind the first releases this semaphore only once it runs, so
        // acquire returns after the earlier disk work is done. pump then runs what that work
        // posted before the player is checked.
        Semaphore resolved = new Semaphore(0);
        ExecutorProvider.getInstance().getDiskExecutor().execute(resolved::release);
        resolved.acquire();
        radio.pump();
        assertNull(radio.player);
    }

    @Test
    public void notificationButtonsReachTheServiceThroughTheReceiver() throws Exception {
        Locale.setDefault(new Locale("ar"));
        radio.launch();
        radio.await(".action.ACTION_PLAY");
        ImageView next = radio.notificationView().findViewById(R.id.btn_next);
        // Under the right-to-left Arabic locale, the next button shows the skip-previous icon, yet
        // clicking it still moves forward to Stub Jazz.
        assertEquals(R.drawable.ic_skip_previous_white_36dp, shadowOf(next.getDrawable()).getCreatedFromResId());
        radio.click(R.id.btn_next);
        radio.await(".action.ACTION_PLAY");
        assertTrue(radio.lines().startsWith("Stub Jazz |"));

        radio.click(R.id.btn_stop);
        radio.await(".action.ACTION_STOP");
        // Set while stopped, so the next play builds the single-station notification, which has no
        // next button and opens XSingleRadioMainActivity.
        Preferences.getInstance(radio.app).setSingleRadioMode(true);
        radio.send(".action.ACTION_PLAY");
        radio.await(".action.ACTION_PLAY");
        assertNull(radio.notificationView().findViewById(R.id.btn_next));
        Intent open = shadowOf(radio.notification().contentIntent).getSavedIntent();
        assertEquals(XSingleRadioMainActivity.class.getName(), open.getComponent().getClassName());
    }
}
