package com.cydavio.clocklockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The lock screen's PIN pad page. Four typed digits are compared with the saved code: a match
 * finishes the lock activity, any other code is cleared.
 */
public class NumberClass extends RelativeLayout implements View.OnClickListener {

    private final Activity activity;
    private final SharedPreferences prefs;
    private final TextView display;
    private String typed = "";

    public NumberClass(Activity activity) {
        super(activity);
        this.activity = activity;
        prefs = activity.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
        inflate(activity, R.layout.number_pad, this);
        display = findViewById(R.id.pin_display);
        ViewGroup keys = findViewById(R.id.keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            keys.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View key) {
        typed += ((Button) key).getText();
        if (typed.length() < 4) {
            display.setText("••••".substring(0, typed.length()));
            return;
        }
        if (typed.equals(prefs.getString("code", null))) {
            // A non-zero index makes LockScreenActivity.onDestroy take its finish branch.
            prefs.edit().putInt("index", 1).commit();
            activity.finish();
        } else {
            display.setText(R.string.wrong_pin);
        }
        typed = "";
    }
}
