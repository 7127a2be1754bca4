package com.cydavio.clocklockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registered by LockScreenService for screen on and off. Starts the lock screen when the lock is
 * on and none holds the phone yet, so the screen going off and on again adds no second one.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MyApplication.isLocked()) {
            startLockScreen(context);
        }
    }

    /** Starts the lock screen if the lock is on. */
    static void startLockScreen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
        if (prefs.getBoolean("LockScreen", false)) {
            Intent lockIntent = new Intent(context, LockScreenActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockIntent);
        }
    }
}
