/*
 * Plays radio streams in a started foreground service driven by action intents: onStartCommand
 * maps each action to toggle, play, next, previous, stop, sleep-timer or connection-lost handling.
 * Starting a station runs beginPlayback and then startStreamLoading, which resolves the stream
 * link on the disk executor and hands it back to the main thread. There playUri builds a
 * MediaPlayerWrapper whose listener callbacks move the state field and refresh the notification.
 * The state field, the starting flag, radioModel and the audio focus value are shared by these
 * paths, and events go out to the app as one broadcast action whose KEY_ACTION extra names the
 * event. A notification with stop, play and, in multi-radio mode, next buttons is reposted in the
 * foreground on changes, and a one-second Handler tick counts down the sleep timer.
 */
package com.valnorel.liderhost.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valnorel.liderhost.R;
import com.valnorel.liderhost.XMultiRadioMainActivity;
import com.valnorel.liderhost.XSingleRadioMainActivity;
import com.valnorel.liderhost.model.RadioModel;

import java.util.Locale;

import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.BuildUtils;
import unnamed.CoverArtUtils;
import unnamed.ExecutorProvider;
import unnamed.Logger;
import unnamed.MediaPlayerWrapper;
import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.Preferences;
import unnamed.SleepTimerPrefs;

/**
 * Also serves as the AudioFocusListener for its own AudioFocusHelper, so focus loss, gain and
 * ducking arrive as callbacks that pause, resume or lower the volume.
 */
public class YPYStreamService extends Service implements AudioFocusListener {

    // The number of milliseconds per second

    private static final int MILLIS_PER_SECOND = 1000;

    // Number of seconds in a minute

    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * Playback states held in state; COMPLETED and DISCONNECTED make the next toggle start a fresh
     * stream instead of resuming, and releasePlayer(true) returns any state to STOPPED.
     */
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_DISCONNECTED = 7;

    // Indicates the state of our service

    private int state = STATE_STOPPED;

    // Set when the user paused while playing, so regaining audio focus does not resume playback
    private boolean pausedByUser;

    /**
     * Current player, built per stream by createPlayer and registered with PlayerManager; null
     * before the first play and after releasePlayer.
     */
    private MediaPlayerWrapper player;


    /**
     * Station being played; replaced by the PlayerManager navigation calls and read on the disk
     * executor by resolveStreamUri.
     */
    private RadioModel radioModel;

    private NotificationManager notificationManager;

    /**
     * True from beginPlayback until the resolved link is played or the start is cancelled; it
     * blocks a second beginPlayback meanwhile, and clearing it makes onStreamUriResolved drop a
     * late link.
     */
    private boolean starting;

    // Audio focus stuff
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK, // we don't have audio focus, and can't duck
        NO_FOCUS_CAN_DUCK, // we don't have focus, but can duck (play at a low volume)
        FOCUSED  // we have full audio focus
    }

    /**
     * Starts without focus; updateAudioFocus moves it to FOCUSED only when the helper grants the
     * request, and the focus callbacks move it back down.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    private AudioFocusHelper audioFocusHelper;
    /**
     * Milliseconds left on the sleep timer, counted down by sleepTick in one-second steps.
     */
    private int sleepRemainingMs;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the service, so sleep
     * ticks run on the main thread; only sleep ticks are posted to it, which lets callers clear it
     * with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    /**
     * Ends the session: clears the start guard and the user-pause flag, tears the service down and
     * tells listeners whether it ended on error.
     */
    private void stopAndBroadcast() {
        starting = false;
        pausedByUser = false;
        // Read before releaseService, because releasePlayer(true) inside it resets state to
        // STOPPED and the error would be lost.
        final boolean isError = (state == STATE_ERROR);

        try {
            releaseService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isError) {
            broadcastAction(".action.ACTION_ERROR");
        } else {
            broadcastAction(".action.ACTION_STOP");
        }
    }

    /**
     * Pauses only from PLAYING; any other state is a no-op. A missing station or player counts as
     * an error and ends the service.
     */
    private void pausePlayback() {
        if (radioModel == null || player == null) {
            state = STATE_ERROR;
            stopAndBroadcast();
            return;
        }

        try {
            if (state == STATE_PLAYING) {
                state = STATE_PAUSED;
                player.pause();
                updateNotification();
                broadcastAction(".action.ACTION_PAUSE");
            }
        } catch (Exception e) {
            // A failing pause switches to the next station through switchToNextRadio.
            e.printStackTrace();
            switchToNextRadio();
        }
    }

    /**
     * 播放暂停
     */
    private void togglePlayback() {


        // PAUSED or STOPPED goes through skipToNext(false), which resumes a paused player or
        // starts a stopped one; every other state, PREPARING included, goes to pausePlayback,
        // which acts only on PLAYING.
        try {
            if (state == STATE_PAUSED || state == STATE_STOPPED) {
                skipToNext(false);
            } else {
                pausePlayback();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 播放下一首
     */

    private void skipToNext(boolean radioChanged) {

        // The next station is fetched every time, even when a paused player is only resumed below
        // and keeps playing its current stream.
        radioModel = PlayerManager.getInstance().getNextRadio();

        if (radioModel == null) {
            state = STATE_ERROR;
            stopAndBroadcast();
            return;
        }

        // Starts a new stream from STOPPED or PLAYING, or from any state when radioChanged is
        // true; e.g. forceSkipToNext from COMPLETED passes true and so rebuilds the player. PAUSED
        // with false resumes in place, and other states do nothing.
        if (state == STATE_STOPPED || state == STATE_PLAYING || radioChanged) {
            beginPlayback();
            broadcastAction(".action.ACTION_NEXT");
        } else if (state == STATE_PAUSED) {
            // State is set to PLAYING first because applyFocusVolume acts only in PLAYING or
            // PAUSED, and it then restarts the paused player.
            state = STATE_PLAYING;
            updateAudioFocus();
            applyFocusVolume();
            updateNotification();
        }
    }


    private void releaseService() {
        // Clearing the handler stops the sleep-timer countdown before the service stops itself.
        handler.removeCallbacksAndMessages(null);
        // Make sure we release any resources in our running service

        releasePlayer(true);

        try {
            // Passing true removes the foreground notification as well.
            stopForeground(true);
            stopSelf();
            PlayerManager.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * resetState false keeps a COMPLETED or DISCONNECTED state so onStartCommand can still see the
     * lost connection; true returns to STOPPED.
     */
    private void releasePlayer(boolean resetState) {
        try {
            if (player != null) {
                player.release();
                PlayerManager.getInstance().clearPlayer();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (resetState) {
            state = STATE_STOPPED;
        }

    }

    private void broadcastAction(String action) {
        // -1 marks no value, so the two-argument version leaves out the value extra.
        broadcastAction(action, -1);
    }

    private void broadcastAction(String action, long value) {
        try {
            // Every event goes out under packageName + .action.ACTION_BROADCAST_PLAYER, with the
            // event's relative name, e.g. .action.ACTION_PAUSE, in KEY_ACTION.
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            // A sleep-timer value of 0 still passes this check and is sent; those values are
            // multiples of 1000, so they never equal -1.
            if (value != -1) {
                intent.putExtra("value", value);
            }

            sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastAction(String action, String value) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            // The string variant always attaches value, even a null or empty link from
            // loadCoverArt.
            intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the main thread after the link resolves; a new player is built each time and state
     * stays PREPARING until the listener's onPrepared or onError fires.
     */
    private void playUri(final String urlRadio) {
        createPlayer();

        try {
            if (player != null) {
                state = STATE_PREPARING;
                player.play(urlRadio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopAndBroadcast();
        }
    }

    private void updateNotification() {


        try {
            // The mode picks both the activity the notification opens and the layout; the
            // single-radio layout gets no next-button intent.
            boolean isSingleRadioMode = Preferences.getInstance(getApplicationContext()).isSingleRadioMode();
            String packageName = getPackageName();
            // The PendingIntent to launch our activity if the user selects this notification
            Intent intent = new Intent(getApplicationContext(), isSingleRadioMode ? XSingleRadioMainActivity.class : XMultiRadioMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int piFlags = 0;

            // needsMutableFlags is true from API 31, where a PendingIntent must state its
            // mutability, so FLAG_IMMUTABLE is added there.
            if (needsMutableFlags()) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                piFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // FLAG_UPDATE_CURRENT updates the existing request-code-1000 PendingIntent instead of
            // creating another.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1000,
                    intent, piFlags);


            String channelId = getPackageName() + ".N2";
            String name = getPackageName() + "XRadioChannel";
            // Set up the notification channel
            if (BuildUtils.isOreoOrLater()) {
                try {
                    // Channels exist only on Oreo and later; this runs on every update, and
                    // creating the same channel id again does not add a second channel.
                    NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Before Oreo NotificationCompat ignores the channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


            builder.setSmallIcon(R.drawable.ic_notification_24dp);
            builder.setColor(getResources().getColor(R.color.color_noti_background));
            builder.setShowWhen(false);


            int buttonFlags = 0;
            if (needsMutableFlags()) {
                buttonFlags = PendingIntent.FLAG_IMMUTABLE;
            }

            // Build the RemoteViews
            Intent nextIntent = new Intent(YPYStreamService.this, YPYIntentReceiver.class);
            nextIntent.setAction(packageName + ".action.ACTION_NEXT");
            // All three buttons share request code 100 but stay separate PendingIntents because
            // their actions differ; they are delivered to YPYIntentReceiver.
            final PendingIntent pendingIntentNext = PendingIntent.getBroadcast(YPYStreamService.this, 100, nextIntent, buttonFlags);
            Intent stopIntent = new Intent(YPYStreamService.this, YPYIntentReceiver.class);
            stopIntent.setAction(packageName + ".action.ACTION_STOP");
            final PendingIntent pendingIntentStop = PendingIntent.getBroadcast(YPYStreamService.this, 100, stopIntent, buttonFlags);
            Intent toggleIntent = new Intent(YPYStreamService.this, YPYIntentReceiver.class);
            toggleIntent.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            final PendingIntent pendingIntentTogglePlayback = PendingIntent.getBroadcast(YPYStreamService.this, 100, toggleIntent, buttonFlags);
            final int layoutId = isSingleRadioMode ? R.layout.item_single_notification_music : R.layout.item_multi_notification_music;
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);
            remoteViews.setOnClickPendingIntent(R.id.btn_stop, pendingIntentStop);
            if (!isSingleRadioMode) {
                remoteViews.setOnClickPendingIntent(R.id.btn_next, pendingIntentNext);
            }
            remoteViews.setOnClickPendingIntent(R.id.btn_play, pendingIntentTogglePlayback);
            remoteViews.setTextViewText(R.id.tv_radio_name, radioModel != null ? radioModel.getName() : getString(R.string.app_name));

            // In right-to-left locales the next button's image is replaced by the skip-previous
            // icon, which points the other way.
            if (!isSingleRadioMode && isRtl()) {
                remoteViews.setImageViewResource(R.id.btn_next, R.drawable.ic_skip_previous_white_36dp);
            }

            // Info line: station tags by default, the stream metadata once a song title is known,
            // else title_unknown; e.g. empty tags and no song show title_unknown.
            String stringInfo = radioModel != null ? radioModel.getTags() : getString(R.string.title_unknown);
            if (radioModel != null && !TextUtils.isEmpty(radioModel.getSong())) {
                stringInfo = radioModel.getMetaData();
            }
            if (TextUtils.isEmpty(stringInfo)) {
                stringInfo =getString(R.string.title_unknown);
            }
            remoteViews.setTextViewText(R.id.tv_info, stringInfo);
            // The play/pause icon follows PlayerManager.isPlaying, not the state field.
            remoteViews.setImageViewResource(R.id.btn_play, PlayerManager.getInstance().isPlaying() ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
            // Apply the layout
            builder.setCustomContentView(remoteViews);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            Notification notification = builder.build();
            // contentIntent is set on the built notification, so tapping its body opens the
            // activity chosen above.
            notification.contentIntent = pi;
            // Keep the user from clearing it
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Posting again under id 1000 replaces the previous notification and keeps the service
            // in the foreground.
            startForeground(1000, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void scheduleSleepTick() {
        try {
            // Only positive remaining time schedules another one-second tick.
            if (sleepRemainingMs > 0) {
// Schedule the next tick
                handler.postDelayed(this::sleepTick, MILLIS_PER_SECOND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置音量
     */
    private void applyFocusVolume() {
        try {
            if (player == null) {
                return;
            }

            // Volume and resume apply only to an active session; PREPARING and later states leave
            // the player alone until onPrepared sets PLAYING.
            if (state != STATE_PLAYING && state != STATE_PAUSED) {
                return;
            }

            if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                // If we don't have audio focus and can't duck, we have to pause
                if (player.isPlaying()) {
                    // togglePlayback in PLAYING reaches pausePlayback, so this pauses without
                    // setting pausedByUser.
                    togglePlayback();
                }
            } else {  // we have audio focus:
                if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                    player.setVolume(0.1f); // we'll be relatively quiet
                } else {
                    player.setVolume(1.0f); // we can be loud
                }
                if (!player.isPlaying()) {
                    player.start();
                }
                // ACTION_PLAY is broadcast whenever focus allows sound, also when the player was
                // already running.
                broadcastAction(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the minutes from preferences and restarts the countdown; pending ticks are cleared
     * first so repeated calls never run two countdowns.
     */
    private void updateSleepTimer() {
        try {
            int time = SleepTimerPrefs.getSleepMinutes(this);
            handler.removeCallbacksAndMessages(null);

            if (time > 0) {
                // E.g. 15 minutes gives 15 * 60 * 1000 = 900000 ms, counted down by 900 ticks.
                sleepRemainingMs = time * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
                scheduleSleepTick();
            } else {
                // Zero or negative minutes only reports 0 remaining; with the ticks cleared above,
                // no timer runs.
                broadcastAction(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh player with the station's user agent, null when there is no station, and
     * wires its callbacks back into the service state.
     */
    private void createPlayer() {
        try {
            String userAgentRadio = radioModel != null ? radioModel.getUserAgentRadio() : null;
            player = new MediaPlayerWrapper(this, userAgentRadio);
            player.setListener(new MediaPlayerWrapper.Listener() {
                @Override
                public void onCompleted() {
                    // State stays COMPLETED because resetStartingState releases the player without
                    // resetting state, so the next toggle restarts the stream.
                    state = STATE_COMPLETED;
                    resetStartingState();
                    broadcastAction(".action.ACTION_COMPLETE");
                }

                @Override
                public void onError() {
                    try {
                        // Loading is cleared and announced before the ERROR state reaches
                        // stopAndBroadcast, which then broadcasts ACTION_ERROR.
                        PlayerManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        state = STATE_ERROR;
                        stopAndBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onMetadata(MediaPlayerWrapper.SongInfo songInfo) {
                    // Stored first, even when null.
                    PlayerManager.getInstance().setSongInfo(songInfo);
                    String artist = null;
                    String song = null;
                    if (songInfo != null) {
                        song = songInfo.song;
                        artist = songInfo.artist;
                    }
                    // Non-null metadata copies song and artist into the station, announces it,
                    // refreshes the notification and may fetch cover art; null clears both and
                    // sends ACTION_RESET_INFO.
                    if (songInfo != null) {
                        if (radioModel != null) {
                            radioModel.setSong(song);
                            radioModel.setArtist(artist);
                        }
                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();

                        fetchCoverArt(song, artist, songInfo);
                    } else {
                        if (radioModel != null) {
                            radioModel.setSong(null);
                            radioModel.setArtist(null);
                        }
                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }

                @Override
                public void onPrepared() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    // PLAYING must be set before applyFocusVolume, which ignores PREPARING; it
                    // then sets the volume for the current focus and starts the player, or does
                    // nothing to start it when focus was refused.
                    state = STATE_PLAYING;
                    PlayerManager.getInstance().setLoading(false);
                    applyFocusVolume();
                    updateNotification();
                }
            });
            PlayerManager.getInstance().setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_ERROR;
            stopAndBroadcast();
        }
    }


    private void fetchCoverArt(String song, String artist, MediaPlayerWrapper.SongInfo songInfo) {
        // Cover art is looked up only with a song or artist, a network and a SongInfo to store it
        // in; the lookup runs on the disk executor.
        boolean needsNetwork = !TextUtils.isEmpty(song) || !TextUtils.isEmpty(artist);
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (isNetworkAvailable && needsNetwork && songInfo != null) {
            ExecutorProvider.getInstance().getDiskExecutor().execute(() -> loadCoverArt(song, artist, songInfo));
        }
    }


    /**
     * Synchronized, and the starting flag lets only one start run until the link is resolved;
     * focus is requested before the guard, so even an ignored call asks for it.
     */
    private synchronized void beginPlayback() {

        updateAudioFocus();

        if (starting) {
            return;
        }
        // State is STOPPED while the link loads, so a toggle in this window reaches beginPlayback
        // again, where the starting guard stops it.
        state = STATE_STOPPED;
        starting = true;

        if (radioModel == null) {
            state = STATE_ERROR;
            stopAndBroadcast();
            return;
        }

        if (player != null) {
            releasePlayer(true);
        }
        startStreamLoading();
    }

    private void updateAudioFocus() {
        try {
            // Asks again only when not FOCUSED; a refused request or missing helper keeps the
            // current value, e.g. NO_FOCUS_CAN_DUCK after a duck.
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED) {
                boolean audioFocusRequested = audioFocusHelper != null && audioFocusHelper.requestFocus();
                if (audioFocusRequested) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 重置播放状态
     */
    private void resetStartingState() {
        // Cancels a pending start and drops the player while keeping state; used on completion and
        // connection loss.
        starting = false;
        try {
            if (player != null) {
                releasePlayer(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronized like beginPlayback; loading is announced and the notification shows the station
     * before the link is resolved off the main thread.
     */
    private synchronized void startStreamLoading() {
        if (radioModel == null) {
            return;
        }

        releasePlayer(true);


        broadcastAction(".action.ACTION_LOADING");
// Displays notification with the text "loading channel/station" before streaming starts.
        updateNotification();

        PlayerManager.getInstance().setLoading(true);

        // The link lookup runs on the disk executor, and its result returns through
        // onStreamUriResolved.
        ExecutorProvider.getInstance().getDiskExecutor().execute(this::resolveStreamUri);
    }

    private void switchToNextRadio() {
        pausedByUser = false;
        try {
            // Uses PlayerManager's manual next, unlike getNextRadio in skipToNext; no next station
            // ends the service with ACTION_ERROR.
            radioModel = PlayerManager.getInstance().getNextRadioManual();
            if (radioModel != null) {
                beginPlayback();
            } else {
                state = STATE_ERROR;
                stopAndBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 返回上一首
     */

    private void switchToPreviousRadio() {
        try {
            pausedByUser = false;
            // No previous station ends the service with ACTION_ERROR.
            radioModel = PlayerManager.getInstance().getPreviousRadio();
            if (radioModel != null) {
                beginPlayback();
            } else {
                state = STATE_ERROR;
                stopAndBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 强制播放下一首
     */

    private void forceSkipToNext() {
        // Clears the user pause and forces a new stream whatever the state.
        pausedByUser = false;
        skipToNext(true);
    }


    /**
     * Permanent loss gives up focus and pauses a playing stream without marking a user pause, so
     * regaining focus resumes it.
     */
    @Override
    public void onAudioFocusLost() {
        try {
            if (audioFocusHelper != null) {
                audioFocusHelper.abandonFocus();
            }
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null && player.isPlaying()) {
                togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests focus through the helper again before deciding whether to resume.
     */
    @Override
    public void onAudioFocusGained() {
        try {
            updateAudioFocus();
            // Resumes only a paused session the user did not pause themselves; a user pause leaves
            // pausedByUser true.
            if (state == STATE_PAUSED && !pausedByUser) {
                state = STATE_PLAYING;
                applyFocusVolume();
                updateNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Transient loss allows ducking to 0.1 volume; otherwise focus is treated as lost and
     * applyFocusVolume pauses the playing stream.
     */
    @Override
    public void onAudioFocusDuck(boolean transientFocusLoss) {
        try {
            audioFocus = transientFocusLoss ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null && player.isPlaying()) {
                applyFocusVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The helper exists before any start command, so the first playback can request focus.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }


    private boolean needsMutableFlags() {
        // True from API 31.
        return Build.VERSION.SDK_INT >= 31;
    }

    private boolean isRtl() {
        try {
            Locale locale = Locale.getDefault();
            return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            // Any failure reading the locale falls back to left-to-right.
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Incoming actions carry the package prefix, unlike the relative names broadcast out; a
        // null intent or empty action only returns.
        if (startIntent != null) {
            final String action = startIntent.getAction();

            if (!TextUtils.isEmpty(action)) {
                String packageName = getPackageName();
                // Computed before dispatch: after completion or connection loss a toggle restarts
                // the stream instead of pausing.
                boolean isConnectionLost = state == STATE_COMPLETED || state == STATE_DISCONNECTED;
                if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    if (isConnectionLost) {
                        updateSleepTimer();
                        forceSkipToNext();
                    } else {
                        // Toggling while PLAYING is a user pause; toggling from any other state
                        // clears it, so focus gain may resume again.
                        pausedByUser = (state == STATE_PLAYING);
                        togglePlayback();
                    }
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PLAY")) {
                    updateNotification();
                    updateSleepTimer();
                    // Play restarts the sleep timer and forces a new stream.
                    forceSkipToNext();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_NEXT")) {
                    updateNotification();
                    switchToNextRadio();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PREVIOUS")) {
                    updateNotification();
                    switchToPreviousRadio();
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_STOP")) {
                    updateNotification();
                    stopAndBroadcast();
                } else if (action.equals(packageName + ".action.ACTION_UPDATE_SLEEP_MODE")) {
                    updateSleepTimer();
                } else if (action.equals(packageName + ".action.ACTION_CONNECTION_LOST")) {
                    // DISCONNECTED survives resetStartingState, so the next toggle restarts the
                    // stream.
                    state = STATE_DISCONNECTED;

                    resetStartingState();
                    broadcastAction(".action.ACTION_CONNECTION_LOST");

                }
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }


    private void onStreamUriResolved(String uriStream) {
        // A stop, completion or connection loss while the link was resolved cleared starting.
        if (!starting) {
            return;
        }
        playUri(uriStream);
        // Cleared after playUri, which lets the next beginPlayback through.
        starting = false;
    }

    /**
     * Runs on the disk executor because getLinkRadio may block. Playback is then started on the
     * main thread, where every other state change runs. radioModel is read when this runs, not
     * when the task was queued, and a station list that emptied meanwhile leaves it null.
     */
    private void resolveStreamUri() {
        // Copied once so a change on the main thread during getLinkRadio cannot swap the station
        // midway.
        final RadioModel radioModel = this.radioModel;
        if (radioModel == null) {
            return;
        }

        final String uriStream = radioModel.getLinkRadio(this);

        Logger.d("DCM", "========>uriStream=" + uriStream);
        // Posts back to the main executor, where onStreamUriResolved checks starting.
        ContextCompat.getMainExecutor(this).execute(() -> onStreamUriResolved(uriStream));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        releaseService();
        // Called after releaseService, so the player is already gone and this only abandons focus
        // and resets the focus value.
        onAudioFocusLost();
    }

    private void sleepTick() {
        // E.g. 2000 ms left: the first tick broadcasts 1000 and reschedules, the second broadcasts
        // 0 and stops the service.
        sleepRemainingMs -= MILLIS_PER_SECOND;

        broadcastAction(".action.ACTION_UPDATE_SLEEP_MODE", sleepRemainingMs);

        if (sleepRemainingMs <= 0) {
            stopAndBroadcast();
        } else {
            scheduleSleepTick();
        }
    }

    private void loadCoverArt(String song, String artist, MediaPlayerWrapper.SongInfo songInfo) {
        // Runs on the disk executor; stores the link on the SongInfo, empty when there is none,
        // and broadcasts it as the string value.
        String link = CoverArtUtils.getCoverArtUrl(song, artist, Preferences.getInstance(getApplicationContext()).getApiKey());
        Logger.d("DCM", "=====>startGetImageOfSong=" + link);
        songInfo.coverArt = !TextUtils.isEmpty(link) ? link : "";
        broadcastAction(".action.ACTION_UPDATE_COVER_ART", link);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; the service is driven only by start intents.
        return null;
    }

}
