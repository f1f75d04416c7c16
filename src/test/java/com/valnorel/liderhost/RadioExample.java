package com.valnorel.liderhost;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Preferences;

/** The start command's target: the app as a user runs it, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioExample {

    private RadioHarness radio;
    /**
     * The index of the next broadcast to print, so that each step shows only its own.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        radio = new RadioHarness();
        Preferences.getInstance(radio.app).setApiKey("example-key");
        radio.launch();
        radio.await(".action.ACTION_RESET_INFO");
        show("launch");
        press(R.id.btn_play, "pause", ".action.ACTION_PAUSE");
        press(R.id.btn_play, "play", ".action.ACTION_PLAY");
        // Next shows LOADING, then the new station's title.
        press(R.id.btn_next, "next", ".action.ACTION_LOADING", ".action.ACTION_UPDATE_INFO");
        press(R.id.btn_stop, "stop", ".action.ACTION_STOP");
    }

    /** Presses a notification button and waits for the broadcasts, in order. */
    private void press(int button, String step, String... actions) throws InterruptedException {
        radio.click(button);
        for (String action : actions) {
            radio.await(action);
        }
        show(step);
    }

    /** Prints the broadcasts since the last step, then the notification's lines. */
    private void show(String step) {
        System.out.println("== " + step);
        for (; shown < radio.broadcasts.size(); shown++) {
            Intent intent = radio.broadcasts.get(shown);
            // Every broadcast is taken to carry extras; "value" is printed only when present.
            Object value = intent.getExtras().get("value");
            System.out.println(intent.getStringExtra("KEY_ACTION") + (value != null ? " " + value : ""));
        }
        System.out.println("  notification: " + (radio.notification() != null ? radio.lines() : "none"));
    }
}
