/*
 * Robolectric tests, driven through RadioHarness, of YPYStreamService's playback states. They
 * cover pausing and resuming with the toggle action, reactions to audio-focus changes, and the
 * sleep timer countdown. They also cover what follows when the stream completes, the connection is
 * reported lost, or the player errors. Each test launches the app and waits for PLAY. It then
 * sends actions and checks the MediaPlayer the service made, its notification, and whether the
 * service stopped itself.
 */
package com.valnorel.liderhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import unnamed.SleepTimerPrefs;

/** Pause and resume, audio focus, the sleep timer, and the stream's end. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStateTest {

    /**
     * A fresh harness per test registers its own broadcast collector and sets CoverArtUtils to its
     * local endpoint.
     */
    private final RadioHarness radio = new RadioHarness();

    @After
    public void stopPlaying() throws Exception {
        // Stops the service so its player and foreground notification do not carry into the next
        // test.
        radio.send(".action.ACTION_STOP");
    }

    /**
     * Returns the MediaPlayer that the harness caught at creation, once the PLAY broadcast shows
     * it started.
     */
    private MediaPlayer play() throws InterruptedException {
        radio.launch();
        radio.await(".action.ACTION_PLAY");
        return radio.player;
    }

    private void focus(int change) {
        AudioManager audioManager = (AudioManager) radio.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the focus listener the service last registered, as the system would, then pumps so
        // resulting broadcasts and service starts are handled.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        radio.pump();
    }

    @Test
    public void toggleResumesThePausedPlayerAndStartsFromStopped() throws Exception {
        MediaPlayer player = play();
        // From playing, toggle pauses the same player instead of releasing it.
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        radio.await(".action.ACTION_PAUSE");
        assertFalse(player.isPlaying());
        ImageView button = radio.notificationView().findViewById(R.id.btn_play);
        // While paused, the notification's play button shows the play icon.
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        radio.await(".action.ACTION_PLAY");
        assertTrue(player.isPlaying());
        // Resuming reuses the paused MediaPlayer; no new one is created.
        assertSame(player, radio.player);

        // After STOP the player is gone, so toggle starts from scratch, with LOADING before PLAY.
        radio.send(".action.ACTION_STOP");
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        radio.await(".action.ACTION_LOADING");
        radio.await(".action.ACTION_PLAY");
    }

    @Test
    public void audioFocusPausesDucksAndResumesWhatItPaused() throws Exception {
        MediaPlayer player = play();
        // A can-duck loss keeps playing, at volume 0.1.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        // A plain transient loss pauses.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        // Regaining focus resumes what the focus loss paused and restores full volume 1.
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
        // A pause by the user is not undone by a later gain; only pauses caused by focus resume.
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        assertFalse(player.isPlaying());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        // A permanent loss pauses a player that is playing.
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
    }

    @Test
    public void sleepTimerCountsDownOnceAndStops() throws Exception {
        play();
        // With no minutes stored, the sleep action reports 0 and no countdown runs, so two idle
        // minutes leave the service running.
        radio.send(".action.ACTION_UPDATE_SLEEP_MODE");
        assertEquals(0L, radio.await(".action.ACTION_UPDATE_SLEEP_MODE").getLongExtra("value", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        radio.pump();
        assertFalse(shadowOf(radio.service).isStoppedBySelf());

        // One minute is stored. The action sent ten seconds later restarts the countdown from the
        // full minute.
        SleepTimerPrefs.setSleepMinutes(radio.app, 1);
        radio.send(".action.ACTION_UPDATE_SLEEP_MODE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        radio.send(".action.ACTION_UPDATE_SLEEP_MODE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Example: restarted with 60 000 ms, one second later 60 000 − 1 000 = 59 000 ms remain.
        assertEquals(59_000L, radio.await(".action.ACTION_UPDATE_SLEEP_MODE").getLongExtra("value", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // Fifty-nine more seconds complete the minute from the restart; the service broadcasts
        // STOP and stops itself.
        radio.await(".action.ACTION_STOP");
        assertTrue(shadowOf(radio.service).isStoppedBySelf());
    }

    @Test
    public void streamEndAndConnectionLossRestartOnToggleAndAnErrorStops() throws Exception {
        MediaPlayer player = play();
        // Simulates the stream ending; the service answers with COMPLETE and releases the player,
        // leaving it in the END state.
        shadowOf(player).invokeCompletionListener();
        radio.await(".action.ACTION_COMPLETE");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Toggle after completion starts over with a new player: LOADING, then PLAY.
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        radio.await(".action.ACTION_LOADING");
        radio.await(".action.ACTION_PLAY");

        // A CONNECTION_LOST action is echoed as a broadcast and releases the current player the
        // same way.
        radio.send(".action.ACTION_CONNECTION_LOST");
        radio.await(".action.ACTION_CONNECTION_LOST");
        // radio.player is the newest MediaPlayer, the one made by the toggle above.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(radio.player).getState());
        radio.send(".action.ACTION_TOGGLE_PLAYBACK");
        radio.await(".action.ACTION_LOADING");
        radio.await(".action.ACTION_PLAY");

        // A player error ends the session. Loading is diminished, ERROR is broadcast and the
        // service stops itself, while completion and connection loss wait for a toggle.
        shadowOf(radio.player).invokeErrorListener(1, 0);
        radio.await(".action.ACTION_DIMINISH_LOADING");
        radio.await(".action.ACTION_ERROR");
        assertTrue(shadowOf(radio.service).isStoppedBySelf());
    }
}
