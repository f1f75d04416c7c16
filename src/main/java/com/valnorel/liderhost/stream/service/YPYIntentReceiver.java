package com.valnorel.liderhost.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the notification's button presses and hands each action to {@link YPYStreamService}.
 */
public class YPYIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action passes through unchanged, so the notification's actions must be the service's
        // own action strings.
        context.startService(new Intent(context, YPYStreamService.class).setAction(intent.getAction()));
    }
}
