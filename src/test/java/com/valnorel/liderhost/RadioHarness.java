package com.valnorel.liderhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

/**
 * Runs the app as Android would here: each service start that the app asks for goes to
 * YPYStreamService (created anew after it stops itself), and the player broadcasts are collected.
 */
public class RadioHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final String pkg = app.getPackageName();
    /** The player broadcasts, in order. */
    public final List<Intent> broadcasts = new ArrayList<>();
    public YPYStreamService service;
    private ServiceController<YPYStreamService> controller;
    private int mark;

    static {
        try {
            RadioStubServer.start(RadioStubServer.PORT);
        } catch (IOException alreadyServing) {
            // A server from an earlier test sandbox serves the port.
        }
    }

    public RadioHarness() {
        // The stand-in MediaPlayer plays any link for a day.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(pkg + ".action.ACTION_BROADCAST_PLAYER"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts the activity as the launcher does. */
    public void launch(Class<? extends XMultiRadioMainActivity> activity) {
        mark = broadcasts.size();
        Robolectric.buildActivity(activity, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        pump();
    }

    /** Asks for the service with an action such as ".action.ACTION_NEXT". */
    public void send(String action) {
        mark = broadcasts.size();
        app.startService(new Intent(app, YPYStreamService.class).setAction(pkg + action));
        pump();
    }

    /** Presses a notification button. */
    public void click(int id) {
        mark = broadcasts.size();
        notificationView().findViewById(id).performClick();
        pump();
    }

    /** Runs the main looper and hands each asked-for start to the service. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(YPYStreamService.class).create();
                service = controller.get();
            }
            controller.withIntent(start).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (controller != null && shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
    }

    /** Waits up to ten seconds for a broadcast sent since the last step. */
    public Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            pump();
            for (Intent intent : broadcasts.subList(mark, broadcasts.size())) {
                if (action.equals(intent.getStringExtra("KEY_ACTION"))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " not broadcast; got " + actions());
    }

    public List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts.subList(mark, broadcasts.size())) {
            actions.add(intent.getStringExtra("KEY_ACTION"));
        }
        return actions;
    }

    public Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    public View notificationView() {
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** The notification's station line and info line. */
    public String lines() {
        View view = notificationView();
        return ((TextView) view.findViewById(R.id.tv_radio_name)).getText() + " | "
                + ((TextView) view.findViewById(R.id.tv_info)).getText();
    }
}
