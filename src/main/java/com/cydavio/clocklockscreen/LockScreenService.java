/*
 * Keeps the lock-screen machinery running in the background. onCreate disables the system
 * keyguard, loads the settings store and registers a ScreenStateReceiver at priority 999 for
 * screen-on and screen-off. On API 26 and up it also starts in the foreground with a minimal
 * ongoing notification. START_STICKY asks the system to recreate the service after it is killed.
 * onDestroy re-enables the keyguard and uses a static flag so the receiver is unregistered only
 * once.
 */
package com.cydavio.clocklockscreen;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class LockScreenService extends Service {

    private BroadcastReceiver screenStateReceiver;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Public and static so other classes can check whether the screen receiver is live; it is
     * cleared before unregistering.
     */
    public static boolean isScreenReceiverRegistered;
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        /* Disable the default keyguard from showing on top of activity */
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Disables the system keyguard until onDestroy re-enables it.
        keyguardLock = km.newKeyguardLock("IN");
        keyguardLock.disableKeyguard();

        prefs = this.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);

        // - REGISTER RECEIVER THAT HANDLES SCREEN ON AND SCREEN OFF LOGIC
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // A higher priority places this receiver earlier in the order among receivers of the same
        // broadcast.
        filter.setPriority(999);
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, filter);
        isScreenReceiverRegistered = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "";
            // Repeats the outer check; createNotificationChannel needs API 26, as its @RequiresApi
            // states.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel(notificationManager);
            }

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.icon)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // 127 is the notification id, and the same id is needed to update or remove this
            // notification.
            startForeground(127, notification);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";
        String channelName = "Lock Screen Running";
        // The channel is created at IMPORTANCE_HIGH but lowered to IMPORTANCE_NONE before it is
        // registered, so it is registered at NONE.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients must start the service instead.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setView(toast.getView());
        toast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with disableKeyguard in onCreate, so the system keyguard returns when the
        // service stops.
        keyguardLock.reenableKeyguard();
        if (isScreenReceiverRegistered) {
            isScreenReceiverRegistered = false;
            unregisterReceiver(screenStateReceiver);
        }
    }
}
