package com.cydavio.clocklockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Each broadcast registers a new PhoneCallback for call-state changes. Callbacks from earlier
 * broadcasts stay registered.
 */
public class IncomingCall extends BroadcastReceiver {

    private TelephonyManager mTelephonyManager;


    @Override
    public void onReceive(Context context, Intent intent) {


        mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        mTelephonyManager.listen(new PhoneCallback(context),
                PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * The system never calls this on a BroadcastReceiver; it runs only when called directly.
     */
    public void onDestroy() {
        mTelephonyManager.listen(null,
                PhoneStateListener.LISTEN_NONE);
    }

}
