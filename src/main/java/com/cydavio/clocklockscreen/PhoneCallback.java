package com.cydavio.clocklockscreen;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registered by IncomingCall. While the phone rings or a call is taken, the lock screen steps
 * aside; when the call ends, a lock that stepped aside comes back if the lock is still on.
 */
public class PhoneCallback extends PhoneStateListener {

    /** Whether the lock screen closed for the current call. */
    private static boolean steppedAside;
    private final Context context;

    public PhoneCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            // closeActivity needs a lock screen that was created once; a locked phone has one.
            if (MyApplication.isLocked() && !steppedAside) {
                steppedAside = LockScreenActivity.closeActivity();
            }
        } else if (steppedAside) {
            steppedAside = false;
            ScreenStateReceiver.startLockScreen(context);
        }
    }
}
