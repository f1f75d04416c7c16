package com.valnorel.liderhost;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RadioStubServer;
import unnamed.CoverArtUtils;
import unnamed.Preferences;

/**
 * The start command's target: the app as a user runs it, on the stand-in server. Prints each
 * player broadcast and, after each step, the notification's two lines.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioExample {

    private int shown;

    @Test
    public void run() throws Exception {
        RadioHarness radio = new RadioHarness();
        CoverArtUtils.endpoint = "http://127.0.0.1:" + RadioStubServer.PORT + "/2.0/";
        Preferences.getInstance(radio.app).setApiKey("example-key");

        System.out.println("== launch");
        radio.launch(XMultiRadioMainActivity.class);
        radio.await(".action.ACTION_PLAY");
        radio.await(".action.ACTION_UPDATE_COVER_ART");
        radio.await(".action.ACTION_RESET_INFO");
        show(radio);
        System.out.println("== pause, then play");
        radio.click(R.id.btn_play);
        radio.await(".action.ACTION_PAUSE");
        show(radio);
        radio.click(R.id.btn_play);
        radio.await(".action.ACTION_PLAY");
        show(radio);
        System.out.println("== next");
        radio.click(R.id.btn_next);
        radio.await(".action.ACTION_UPDATE_INFO");
        show(radio);
        System.out.println("== stop");
        radio.click(R.id.btn_stop);
        radio.await(".action.ACTION_STOP");
        show(radio);
    }

    private void show(RadioHarness radio) {
        for (; shown < radio.broadcasts.size(); shown++) {
            Intent intent = radio.broadcasts.get(shown);
            Object value = intent.getExtras().get("value");
            System.out.println(intent.getStringExtra("KEY_ACTION") + (value != null ? " " + value : ""));
        }
        System.out.println("  notification: " + (radio.notification() != null ? radio.lines() : "none"));
    }
}
