package com.valnorel.liderhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnorel.liderhost.stream.service.YPYStreamService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioStubServer;
import unnamed.CoverArtUtils;

/**
 * Runs the app as Android would: each service start that it asks for goes to YPYStreamService
 * (made anew after it stops itself), on the stand-in server; the player broadcasts are collected.
 */
public class RadioHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    public YPYStreamService service;
    /** The last MediaPlayer that the app made. */
    public volatile MediaPlayer player;
    private ServiceController<YPYStreamService> controller;
    private int mark;

    static {
        try {
            // Started once per process from here, so all harnesses share one server on a fixed
            // port.
            RadioStubServer.start(RadioStubServer.PORT);
        } catch (IOException alreadyServing) {
            // Started in an earlier test sandbox.
        }
    }

    public RadioHarness() {
        // Every source reports 86 400 000 ms (a day) and no preparation delay, so playback never
        // ends on its own during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        // Every MediaPlayer made anywhere is recorded; volatile because tests read it from another
        // thread.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // Cover art look-ups go to the local server.
        CoverArtUtils.endpoint = "http://127.0.0.1:" + RadioStubServer.PORT + "/2.0/";
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(app.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts the app as the launcher does. */
    public void launch() {
        // Moves the mark, so that await sees only broadcasts from this launch on.
        mark = broadcasts.size();
        // ACTION_MAIN is required: the activity starts a session only for the launcher's intent.
        Robolectric.buildActivity(XMultiRadioMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        pump();
    }

    /** Starts the service with an action such as ".action.ACTION_NEXT". */
    public void send(String action) throws InterruptedException {
        step();
        app.startService(new Intent(app, YPYStreamService.class).setAction(app.getPackageName() + action));
        pump();
    }

    public void click(int button) throws InterruptedException {
        step();
        notificationView().findViewById(button).performClick();
        pump();
    }

    /** A user's next press comes after the last start has handed its stream to the player. */
    private void step() throws InterruptedException {
        Thread.sleep(20);
        mark = broadcasts.size();
    }

    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only queues started services, so each queued start is handed to the service
        // here, in order.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (controller == null) {
                // A fresh service is made after the last one stopped itself and was destroyed.
                controller = Robolectric.buildService(YPYStreamService.class).create();
                service = controller.get();
            }
            controller.withIntent(start).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroying a service that stopped itself, as Android would, makes the next start create
        // a new one.
        if (controller != null && shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
    }

    /** Waits up to ten seconds for a broadcast after the last step or the last one awaited. */
    public Intent await(String action) throws InterruptedException {
        // 1000 tries 10 ms apart make the ten seconds.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            pump();
            // Broadcasts passed over are used up, so actions must be awaited in the order they are
            // broadcast.
            while (mark < broadcasts.size()) {
                Intent intent = broadcasts.get(mark++);
                if (action.equals(intent.getStringExtra("KEY_ACTION"))) {
                    return intent;
                }
            }
        }
        throw new AssertionError(action + " not broadcast");
    }

    public List<String> actionsSince(int from) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts.subList(from, broadcasts.size())) {
            actions.add(intent.getStringExtra("KEY_ACTION"));
        }
        return actions;
    }

    public Notification notification() {
        // Null until the service has gone to the foreground.
        return shadowOf(service).getLastForegroundNotification();
    }

    public View notificationView() {
        // Inflates the RemoteViews into a throwaway parent so their views can be read.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** The notification's two lines. */
    public String lines() {
        View view = notificationView();
        // Read as "station name | info", the form the tests compare against.
        return ((TextView) view.findViewById(R.id.tv_radio_name)).getText() + " | "
                + ((TextView) view.findViewById(R.id.tv_info)).getText();
    }
}
