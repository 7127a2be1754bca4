package com.cydavio.clocklockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen and launcher: turns the lock on through PIN setup, or off. While the lock is
 * on, it keeps LockScreenService started.
 */
public class LockSettingActivity extends AppCompatActivity {

    /** True, and ac this screen, while it is shown; LockScreenActivity closes it then. */
    static boolean active = false;
    static LockSettingActivity ac;

    SharedPreferences prefs;
    Switch lockSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
        lockSwitch = findViewById(R.id.lock_switch);
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockSwitch.isChecked()) {
                    // PIN setup turns the lock on once a code is saved.
                    startActivity(new Intent(LockSettingActivity.this, FirstPinCodeActivity.class));
                } else {
                    prefs.edit().putBoolean("LockScreen", false).commit();
                    stopService(new Intent(LockSettingActivity.this, LockScreenService.class));
                    // A lock that stepped aside for a call holds the phone no more.
                    MyApplication.activityFinished();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        ac = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean lockOn = prefs.getBoolean("LockScreen", false);
        lockSwitch.setChecked(lockOn);
        if (lockOn) {
            Intent service = new Intent(this, LockScreenService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        ac = null;
    }
}
