package com.cydavio.clocklockscreen;

import android.app.Application;

/**
 * The application. Keeps whether the lock screen holds the phone: it does from the time the lock
 * screen is shown, also while it is paused or has stepped aside for a call, until it is unlocked.
 */
public class MyApplication extends Application {

    private static boolean locked;

    public static boolean isLocked() {
        return locked;
    }

    /** The lock screen is in front. */
    public static void activityResumed() {
        locked = true;
    }

    /** The lock screen is paused or has stepped aside, still locked. */
    public static void activityPaused() {
        locked = true;
    }

    /** The lock screen was unlocked and is gone. */
    public static void activityFinished() {
        locked = false;
    }
}
