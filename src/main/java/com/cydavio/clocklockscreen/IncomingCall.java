/*
 * Turns a broadcast into a long-lived call-state listener held in a static field.
 */
package com.cydavio.clocklockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * The first broadcast registers one PhoneCallback for call-state changes; it hears every call
 * after that.
 */
public class IncomingCall extends BroadcastReceiver {

    private TelephonyManager mTelephonyManager;
    private static PhoneCallback phoneCallback;


    @Override
    public void onReceive(Context context, Intent intent) {


        mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The static null check stops a second registration when later broadcasts arrive through
        // new receiver instances.
        if (phoneCallback == null) {
            phoneCallback = new PhoneCallback(context);
            mTelephonyManager.listen(phoneCallback,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * This is not a BroadcastReceiver callback, so it runs only when called directly. It relies on
     * mTelephonyManager, which is set only inside onReceive.
     */
    public void onDestroy() {
        mTelephonyManager.listen(null,
                PhoneStateListener.LISTEN_NONE);
    }

}
