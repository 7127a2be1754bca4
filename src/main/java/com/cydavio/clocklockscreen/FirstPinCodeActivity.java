/*
 * Lets the user choose a four-character PIN. On creation it sets LockScreen to false in the
 * "SettingPreference" store. Pressing the button with exactly four characters saves the text under
 * "code", sets LockScreen to true and finishActivity to 2, then closes. Any other length only
 * shows a toast, and the flag stays false.
 */
package com.cydavio.clocklockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FirstPinCodeActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    EditText mypin;
    Button ok;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepin);

        prefs = this.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
        mypin = findViewById(R.id.mypin);
        ok = findViewById(R.id.code);

        // Because the flag is cleared first, leaving this screen without a valid PIN leaves the
        // lock screen turned off.
        SharedPreferences.Editor editorlockscreen = prefs.edit();
        editorlockscreen.putBoolean("LockScreen", false);
        editorlockscreen.commit();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked here, so the store accepts any four characters.
                if (mypin.getText().toString().length() == 4) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("code", mypin.getText().toString());
                    // commit writes synchronously, so each value is on disk before the next step
                    // and before finish.
                    editor.commit();

                    SharedPreferences.Editor editorlockscreen = prefs.edit();
                    editorlockscreen.putBoolean("LockScreen", true);
                    editorlockscreen.commit();

                    SharedPreferences.Editor editorfinish = prefs.edit();
                    editorfinish.putInt("finishActivity", 2);
                    editorfinish.commit();

                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.fourcode), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }

}
