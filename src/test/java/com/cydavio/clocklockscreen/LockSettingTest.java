/*
 * Robolectric tests for turning the lock on and off and for the lock service. The settings switch
 * leads to FirstPinCodeActivity, whose saved four-character code also turns the lock on; the
 * settings screen's onResume then starts LockScreenService, and switching off stores the lock as
 * off and stops the service. A separate test checks what the service does when created and
 * destroyed.
 */
package com.cydavio.clocklockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the settings screen, PIN setup and the lock service. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);

    /**
     * Builds a fresh PIN setup screen, types the code into R.id.mypin and presses R.id.code;
     * callers check whether the screen finished.
     */
    private FirstPinCodeActivity typePin(String pin) {
        FirstPinCodeActivity setup = Robolectric.buildActivity(FirstPinCodeActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.mypin)).setText(pin);
        setup.findViewById(R.id.code).performClick();
        return setup;
    }

    @Test
    public void settingsTurnTheLockOnThroughPinSetupAndOffAgain() {
        ActivityController<LockSettingActivity> controller =
                Robolectric.buildActivity(LockSettingActivity.class).setup();
        Switch lockSwitch = controller.get().findViewById(R.id.lock_switch);
        // onResume reads LockScreen, which defaults to false when absent.
        assertFalse(lockSwitch.isChecked());
        assertTrue(LockSettingActivity.active);

        // performClick flips the switch before its listener runs, so the listener sees it checked
        // and opens PIN setup instead of writing the preference.
        lockSwitch.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstPinCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(typePin("1234").isFinishing());

        // Pausing and resuming reruns onResume, which now reads the lock as on, checks the switch
        // and starts the service.
        controller.pause().resume();
        assertTrue(lockSwitch.isChecked());
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The second click unchecks the switch, so the listener stores the lock as off and stops
        // the service.
        lockSwitch.performClick();
        assertFalse(prefs.getBoolean("LockScreen", true));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // onStop clears active and ac, so the lock screen no longer finds a settings screen to
        // close.
        controller.pause().stop();
        assertFalse(LockSettingActivity.active);
        assertNull(LockSettingActivity.ac);
    }

    @Test
    public void pinSetupSavesFourCharactersAndRefusesOthers() {
        // Three digits are refused with the fourcode toast; the screen stays open and neither the
        // code nor the lock flag is stored.
        FirstPinCodeActivity setup = typePin("123");
        assertFalse(setup.isFinishing());
        assertEquals(app.getString(R.string.fourcode), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("code", null));
        assertFalse(prefs.getBoolean("LockScreen", true));

        assertTrue(typePin("1234").isFinishing());
        assertEquals("1234", prefs.getString("code", null));
        assertTrue(prefs.getBoolean("LockScreen", false));
    }

    @Test
    public void serviceRegistersTheScreenReceiverAndRunsInTheForeground() {
        LockScreenService service = Robolectric.setupService(LockScreenService.class);
        // The settings screen starts the service with startForegroundService on Android O and
        // later, so the service must post a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

        // The test reads the keyguard state through a KeyguardLock it makes itself and expects it
        // disabled while the service runs.
        KeyguardManager.KeyguardLock keyguard =
                ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());

        // Destroying the service unregisters the screen receiver and enables the keyguard again.
        service.onDestroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue("the system keyguard is back", shadowOf(keyguard).isEnabled());
    }
}
