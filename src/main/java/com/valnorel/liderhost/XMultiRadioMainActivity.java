/*
 * Starts a playing session from the launcher. It parses the bundled raw JSON station list into
 * RadioModel objects and hands them to the shared PlayerManager. It records in Preferences whether
 * there is exactly one station, then asks YPYStreamService to play. A recreation with saved state,
 * or a start with any other action, skips all of it.
 */
package com.valnorel.liderhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnorel.liderhost.model.RadioModel;
import com.valnorel.liderhost.stream.service.YPYStreamService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.NetworkUtils;
import unnamed.PlayerManager;
import unnamed.Preferences;

/**
 * The app's start: the launcher's start loads the shipped station list and plays it.
 */
public class XMultiRadioMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification reopens a running session, so only the launcher's start begins one.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            try {
                List<RadioModel> radios = loadRadios();
                PlayerManager.getInstance().setListRadios(radios);
                // Exactly one station turns single radio mode on; an empty list or several
                // stations store false.
                Preferences.getInstance(this).setSingleRadioMode(radios.size() == 1);
            } catch (JSONException e) {
                // A malformed list leaves PlayerManager's earlier list in place, and the play
                // action below is still sent.
                e.printStackTrace();
            }
            startService(new Intent(this, YPYStreamService.class).setAction(getPackageName() + ".action.ACTION_PLAY"));
        }
    }

    private List<RadioModel> loadRadios() throws JSONException {
        // The whole raw resource is read as one string. A missing "name" or "link" throws and
        // aborts the whole load. An absent "tags" becomes "" and an absent "user_agent" becomes
        // null.
        JSONArray array = new JSONArray(NetworkUtils.readString(getResources().openRawResource(R.raw.radios)));
        List<RadioModel> radios = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject radio = array.getJSONObject(i);
            radios.add(new RadioModel(radio.getString("name"), radio.optString("tags"),
                    radio.getString("link"), radio.optString("user_agent", null)));
        }
        return radios;
    }
}
