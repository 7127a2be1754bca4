/*
 * Robolectric tests that drive the lock from the screen-off broadcast onward. Each test starts
 * with PIN 1234 saved, the lock on and LockScreenService created, so its screen receiver is
 * registered. screenOff turns a broadcast into a built LockScreenActivity, overlayPager finds the
 * ViewPager that activity shows in an overlay window, and swipe and type drive that pager the way
 * a finger would. The teardown resets MyApplication's static lock flag and the default time zone,
 * which tests change.
 */
package com.cydavio.clocklockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.TimeZone;

/** Jobs 4 to 8: screen off starts the lock screen, its pages, the PIN pad, the clock and calls. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
    /**
     * Expected ARGB values of the dial and the three hands, compared with single pixels read by
     * colourAt.
     */
    private static final int DIAL = 0xFFECECE6;
    private static final int HOUR_HAND = 0xFF1A3A8A;
    private static final int MINUTE_HAND = 0xFF1E8C3C;
    private static final int SECOND_HAND = 0xFFDC2828;
    /**
     * Kept so the teardown can undo the time zone set by the clock test.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private LockScreenService service;

    @Before
    public void lockOnWithPin1234() {
        // commit writes before returning, so the code and the lock flag are in place for
        // everything that follows.
        prefs.edit().putString("code", "1234").putBoolean("LockScreen", true).commit();
        // setupService runs the service's creation and start, which registers the screen receiver
        // that screenOff relies on, as LockSettingTest checks.
        service = Robolectric.setupService(LockScreenService.class);
    }

    @After
    public void unlockAndStopService() {
        // A test can end with the lock screen still holding the phone; clearing the flag keeps
        // ScreenStateReceiver's isLocked check from carrying that into the next test.
        MyApplication.activityFinished();
        // Destroying the service unregisters its screen receiver and enables the keyguard again.
        service.onDestroy();
        TimeZone.setDefault(timeZone);
    }

    /** The lock screen's overlay window, holding the ViewPager; null when none is shown. */
    static ViewPager overlayPager() {
        // The shadow window manager lists every view added as a window, so the lock screen's
        // overlay is found here.
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        ViewPager found = null;
        for (View window : windowManager.getViews()) {
            ViewPager pager = window.findViewById(R.id.myViewPager);
            if (pager != null) {
                // More than one window holding the pager means two lock screens are shown at once,
                // which fails the test.
                assertNull("a second overlay", found);
                found = pager;
            }
        }
        return found;
    }

    private static LockScreenActivity.MyPagerAdapter pages() {
        // The adapter's views list holds the pages by index; the tests expect the clock page at
        // index 1 and the PIN pad on the page before it.
        return (LockScreenActivity.MyPagerAdapter) overlayPager().getAdapter();
    }

    /** Turns the screen off and builds the lock screen that it started. */
    private ActivityController<LockScreenActivity> screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to ScreenStateReceiver, which starts the
        // lock screen only when the lock is on and nothing holds the phone yet.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so a later call yields null unless
        // something else was started; other tests use that to show no lock screen was added.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup runs create, start, post-create, resume and visible, so the overlay exists when
        // this returns.
        return Robolectric.buildActivity(LockScreenActivity.class, started).setup();
    }

    private void type(ViewPager pager, String digits) {
        // The keys are looked up through the pager because the PIN pad is one of its pages.
        ViewGroup keys = pager.findViewById(R.id.keys);
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                Button key = (Button) keys.getChildAt(i);
                // Each key whose label starts with the digit is clicked; NumberClass appends the
                // label and checks the code on the fourth click.
                if (key.getText().charAt(0) == digit) {
                    key.performClick();
                }
            }
        }
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // A y fixed at mid-height keeps the drag purely horizontal.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves 10 ms apart spread the drag evenly: from 20 to 300 the fifth move lands at 20
        // + 280 * 5 / 10 = 160.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, y, 0));
        }
        // The up event ends the drag 110 ms after it began; idling one second lets the pager
        // finish settling on the new page.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The colour drawn at distance from the clock's centre, at angle degrees clockwise from 12. */
    private static int colourAt(ClockCalling clock, double distance, double angle) {
        // The hands are measured from (160, 235), the middle of this 320 by 470 bitmap. x grows
        // with the sine and y falls with the cosine because angles run clockwise from 12 and
        // screen y grows downward: angle 270 at distance 100 reads pixel (60, 235).
        Bitmap shot = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(shot));
        double radians = Math.toRadians(angle);
        return shot.getPixel((int) Math.round(160 + distance * Math.sin(radians)),
                (int) Math.round(235 - distance * Math.cos(radians)));
    }

    /**
     * Native graphics mode makes draw produce real pixels, which the colour checks read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockHandsFollowTheTimeAndTheTimeZone() {
        // UTC makes the wall time equal the epoch time set below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        screenOff();
        // Page 1 is the SliderClass, whose only child is the ClockCalling view.
        ClockCalling clock = (ClockCalling) pages().views.get(1).getChildAt(0);
        // Whole days after the epoch land on midnight UTC, so this sets the clock to 03:30:45.
        SystemClock.setCurrentTimeMillis(Duration.ofDays(20000).plusHours(3).plusMinutes(30).plusSeconds(45).toMillis());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The broadcast plus 200 ms of idle time give the clock its chance to redraw at the new
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 03:30:45: hour hand at 105.4 degrees, minute hand at 184.5, second hand at 270.
        assertEquals(HOUR_HAND, colourAt(clock, 40, 105.4));
        assertEquals(MINUTE_HAND, colourAt(clock, 80, 184.5));
        assertEquals(SECOND_HAND, colourAt(clock, 100, 270));
        // Dial colour where the hour hand will point after the zone change shows that spot is
        // empty for now.
        assertEquals(DIAL, colourAt(clock, 40, 15.4));

        // Tokyo is nine hours ahead of UTC, so 03:30:45 becomes 12:30:45 and the hour hand moves
        // to (0 + 30.75 / 60) * 30 = 15.375 degrees.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        shadowOf(Looper.getMainLooper()).idle();
        // 12:30:45 in Tokyo.
        assertEquals(HOUR_HAND, colourAt(clock, 40, 15.4));
        assertEquals(DIAL, colourAt(clock, 40, 105.4));
    }

    @Test
    public void incomingCallMakesTheLockStepAsideUntilTheCallEnds() {
        ActivityController<LockScreenActivity> lock = screenOff();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // This broadcast lets IncomingCall register its PhoneCallback; setCallState below then
        // reports the call state to that listener.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // PhoneCallback found the phone locked and closed the lock screen for the call.
        assertTrue(lock.get().isFinishing());
        PhoneStateListener listener = shadowOf(phone).getListener();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        // The off-hook broadcast must keep the same listener registered rather than add a second
        // one.
        assertSame("one listener for all calls", listener, shadowOf(phone).getListener());
        lock.destroy();
        assertNull(overlayPager());
        // The overlay is gone, yet the phone still counts as locked while the lock has stepped
        // aside.
        assertTrue(MyApplication.isLocked());

        // When the call ends PhoneCallback starts the lock screen again, because it stepped aside
        // and the lock is still on.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), back.getComponent().getClassName());
        lock = Robolectric.buildActivity(LockScreenActivity.class, back).setup();
        // The returning lock screen opens on the clock page.
        assertEquals(1, overlayPager().getCurrentItem());

        swipe(overlayPager(), 20, 300);
        type(overlayPager(), "1234");
        lock.destroy();
        // After unlocking isLocked is false, so this ring closes nothing, steppedAside stays false
        // and the idle state starts no lock screen.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenOffStartsOneLockScreenOnlyWhileTheLockIsOn() {
        // With the lock off, startLockScreen reads the preference and starts nothing.
        prefs.edit().putBoolean("LockScreen", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("LockScreen", true).commit();
        screenOff();
        // The lock screen from screenOff still holds the phone, so the second screen-off finds
        // isLocked true and starts no second one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockScreenShowsTheClockFirstAndUnlocksOnlyWithTheSavedPin() {
        // The settings screen is open first so the test can see the lock screen close it while it
        // is active.
        ActivityController<LockSettingActivity> settings = Robolectric.buildActivity(LockSettingActivity.class).setup();
        ActivityController<LockScreenActivity> lockController = screenOff();
        LockScreenActivity lock = lockController.get();
        assertTrue(settings.get().isFinishing());
        ViewPager pager = overlayPager();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pages().views.get(pager.getCurrentItem()) instanceof SliderClass);

        // A full back press, down and up, must leave the lock screen open.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());

        // Dragging right moves the pager from the clock to the page before it, the PIN pad.
        swipe(pager, 20, 300);
        assertTrue(pages().views.get(pager.getCurrentItem()) instanceof NumberClass);
        // A wrong code clears the typed digits and shows wrong_pin, so the next four digits start
        // afresh.
        type(pager, "1111");
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.wrong_pin), ((TextView) pager.findViewById(R.id.pin_display)).getText());

        type(pager, "1234");
        assertTrue(lock.isFinishing());
        lockController.destroy();
        assertNull(overlayPager());
        // Unlocking clears the flag, so the next screen-off starts a new lock screen.
        assertFalse(MyApplication.isLocked());
        // Closing the unlocked lock screen opens the settings screen again.
        assertEquals(LockSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
