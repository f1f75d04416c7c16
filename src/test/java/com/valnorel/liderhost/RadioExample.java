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
    private int shown;

    @Test
    public void run() throws Exception {
        radio = new RadioHarness();
        Preferences.getInstance(radio.app).setApiKey("example-key");
        radio.launch();
        radio.await(".action.ACTION_RESET_INFO");
        show("launch");
        radio.click(R.id.btn_play);
        radio.await(".action.ACTION_PAUSE");
        show("pause");
        radio.click(R.id.btn_play);
        radio.await(".action.ACTION_PLAY");
        show("play");
        radio.click(R.id.btn_next);
        radio.await(".action.ACTION_UPDATE_COVER_ART");
        show("next");
        radio.click(R.id.btn_stop);
        radio.await(".action.ACTION_STOP");
        show("stop");
    }

    /** Prints the broadcasts since the last step, then the notification's lines. */
    private void show(String step) {
        System.out.println("== " + step);
        for (; shown < radio.broadcasts.size(); shown++) {
            Intent intent = radio.broadcasts.get(shown);
            Object value = intent.getExtras().get("value");
            System.out.println(intent.getStringExtra("KEY_ACTION") + (value != null ? " " + value : ""));
        }
        System.out.println("  notification: " + (radio.notification() != null ? radio.lines() : "none"));
    }
}
