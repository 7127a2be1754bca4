package com.cydavio.clocklockscreen;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * The lock screen's first page: the analog clock. The PIN pad is one swipe away.
 */
public class SliderClass extends RelativeLayout {

    public SliderClass(Activity activity) {
        super(activity);
        // Only ClockCalling's one-argument constructor sets up its bitmaps.
        addView(new ClockCalling(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
