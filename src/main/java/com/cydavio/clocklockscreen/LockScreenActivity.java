/*
 * Shows the lock screen as an overlay window above the system keyguard. onCreate picks a window
 * type by API level, inflates activity_main into a RelativeLayout and adds it through the
 * WindowManager. It then fills a two-page ViewPager with a NumberClass page and a SliderClass
 * page. A static mInstance and editor let closeActivity reset "index" and finish the live screen
 * from elsewhere. onDestroy branches on the stored "index", reports to MyApplication, may reopen
 * the settings screen, removes the overlay and stops the status-bar collapse loop.
 */
package com.cydavio.clocklockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Static so closeActivity can reach the live screen. onDestroy clears it only if it still
     * points at this instance, so a newer instance is not lost.
     */
    static Activity mInstance = null;
    SharedPreferences prefs;
    /**
     * Assigned in onCreate, so closeActivity needs onCreate to have run at least once.
     */
    static SharedPreferences.Editor editor;
    WindowManager winMan;
    RelativeLayout wrapperView;
    boolean settingsClosed = false;

    static int index;

    RelativeLayout slideLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp;
        // API 23 to 24 use TYPE_TOAST, API 26 and up use TYPE_APPLICATION_OVERLAY, and every other
        // level, including 25, uses TYPE_SYSTEM_ERROR. All three branches use the same flags.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            } else {
                lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            }
        }

        winMan = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // wrapperView is the root that is actually shown; the activity's own window gets no
        // content view.
        wrapperView = new RelativeLayout(getBaseContext());

        getWindow().setAttributes(lp);
        View.inflate(this, R.layout.activity_main, wrapperView);

        try {
            // If addView throws, the whole process exits instead of running without the overlay.
            winMan.addView(wrapperView, lp);
        } catch (Exception e) {
            System.exit(0);
        }

        // Closes the settings screen if it is open, and settingsClosed records this so onDestroy
        // reopens it. The catch covers ac being null while active is true.
        try {
            if (LockSettingActivity.active) {
                LockSettingActivity.ac.finish();
                settingsClosed = true;
            }
        } catch (NullPointerException e) {

        }

        prefs = this.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
        mInstance = this;
        // onDestroy reads "index" again from the store, so changes made while the screen is up
        // decide which destroy branch runs.
        index = prefs.getInt("index", 0);
        editor = prefs.edit();
        slideLayout = wrapperView.findViewById(R.id.rl_slide);

        MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
        ViewPager myPager = wrapperView.findViewById(R.id.myViewPager);

        myPager.setAdapter(myPagerAdapter);
        // Page 1 is the SliderClass page, so the screen opens on the slider with the number page
        // to its left.
        myPager.setCurrentItem(1);

        notification_bar_off();
    }

    public void notification_bar_off() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, system dialogs and the shade are dismissed before the collapse
            // loop starts.
            this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // The constructor already calls collapseNow, so this explicit call posts a second run
            // onto the same shared handler.
            BlockStatusBar block = new BlockStatusBar(this, false);
            block.collapseNow();
        }
    }

    public void notification_bar_on() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BlockStatusBar block = new BlockStatusBar(this, false);
            // The constructor schedules a run, and openNow clears it at once, together with every
            // other pending callback on the shared handler, including the loop started in
            // notification_bar_off.
            block.openNow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------- Back Button Disable

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and never reaches the default handling in super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }

        // Zero reports a pause. Any other value is reset to zero, reopens settings if this screen
        // closed them, and reports a finish.
        if (prefs.getInt("index", 0) == 0) {
            MyApplication.activityPaused();
        } else {
            editor.putInt("index", 0);
            editor.commit();
            if (settingsClosed) {
                Intent newintent = new Intent(this, LockSettingActivity.class);
                startActivity(newintent);
            }
            MyApplication.activityFinished();
        }

        // The overlay was added through the WindowManager, so it stays on screen until it is
        // removed here, even after the activity is destroyed.
        winMan.removeView(wrapperView);
        wrapperView.removeAllViews();
        notification_bar_on();
    }

    @Override
    protected void onResume() {

        // Reports visibility to MyApplication, and onPause reports the opposite.
        MyApplication.activityResumed();
        super.onResume();
    }

    @Override
    protected void onPause() {
        MyApplication.activityPaused();
        super.onPause();
    }

    /**
     * Sets "index" to 0 before finishing, which sends onDestroy into the pause branch. Returns
     * false when no screen is live.
     */
    public static boolean closeActivity() {
        editor.putInt("index", 0);
        editor.commit();

        if (mInstance == null)
            return false;
        else {
            mInstance.finish();
            return true;
        }
    }

    //-------------------------------PagerAdapter----------------------------------------------

    class MyPagerAdapter extends PagerAdapter {

        ArrayList<RelativeLayout> views;

        public MyPagerAdapter() {
            views = new ArrayList<>();

            // Page 0 is the number page and page 1 is the slider.
            views.add(new NumberClass(LockScreenActivity.this));
            views.add(new SliderClass(LockScreenActivity.this));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The views are built once in the constructor and reused, and destroyItem only
            // detaches them, so the same instance can be added again.
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, so an identity comparison is enough.
            return view == object;
        }

    }
}
