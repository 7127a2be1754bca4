/*
 * Repeatedly collapses the notification shade while the owning screen is in use. The constructor
 * stores the context and pause flag, then calls collapseNow. collapseNow schedules a Runnable on a
 * Handler that all instances share through a static field. Each run finds StatusBarManager by
 * reflection and calls its collapse method on the "statusbar" system service, then reposts itself
 * every 100 ms while currentFocus and isPaused are both false. openNow clears every pending
 * callback on that shared handler, which also stops loops started by other instances.
 */
package com.cydavio.clocklockscreen;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BlockStatusBar {
    Method collapseStatusBar = null;
    boolean isPaused;
    Context context;
    /**
     * Static, so one instance's openNow can cancel runs that another instance scheduled.
     */
    public static Handler collapseNotificationHandler;
    /**
     * Not assigned in this class, so it stays false and isPaused alone decides whether the loop
     * continues.
     */
    boolean currentFocus;

    public BlockStatusBar(Context context, boolean isPaused) {
        this.context = context;
        this.isPaused = isPaused;

        collapseNow();
    }

    public void collapseNow() {
        if (collapseNotificationHandler == null) {
            // A Handler built with no Looper binds to the calling thread's looper, so the first
            // caller must be on a thread that has one, normally the main thread.
            collapseNotificationHandler = new Handler();
        }

        if (!currentFocus && !isPaused) {
            collapseNotificationHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Object statusBarService = context.getSystemService("statusbar");
                    Class<?> statusbarManager = null;

                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Above JELLY_BEAN (API 16) the method is named collapsePanels; older
                        // releases name it collapse.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            collapseStatusBar = statusbarManager.getMethod("collapsePanels");
                        } else {
                            collapseStatusBar = statusbarManager.getMethod("collapse");
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    collapseStatusBar.setAccessible(true);

                    try {
                        collapseStatusBar.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    if (!currentFocus && !isPaused) {
                        // Reposting every 100 ms pulls the shade back up soon after the user drags
                        // it down.
                        collapseNotificationHandler.postDelayed(this, 100L);
                    }

                    if (!currentFocus && isPaused) {
                        collapseNotificationHandler.removeCallbacksAndMessages(null); //stop handler when activity not visible
                    }
                }
            }, 1L);
        }
    }

    public void openNow() {
        collapseNotificationHandler.removeCallbacksAndMessages(null); //stop handler when activity not visible
    }
}
