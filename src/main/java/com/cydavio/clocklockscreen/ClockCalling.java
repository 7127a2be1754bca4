/*
 * Draws an analog clock face whose hour, minute and second needles are centred on the screen. The
 * context constructor decodes four bitmaps and stores half the display size as the centre point.
 * Attaching to a window registers for time-tick, time-change and time-zone broadcasts, and each
 * one recomputes the fractional hour and minute. Attaching also starts a 10-second CountDownTimer
 * that ticks every 100 ms to refresh the second angle and redraw, and it restarts itself when it
 * finishes. Detaching cancels the timer, unregisters the receiver and recycles the bitmaps.
 */
package com.cydavio.clocklockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import java.util.TimeZone;

public class ClockCalling extends View {
   private Bitmap clockBitmap, hourBitmap,
           minuteBitmap, secondBitmap;
   private boolean mAttached;
   private Time mCalendar;

   private final Handler mHandler = new Handler();
   /**
    * Runs for 10000 ms with a tick every 100 ms. onFinish restarts it, so ticks continue until
    * onDetachedFromWindow cancels it.
    */
   public MyCount counter = new MyCount(10000, 100);
   boolean mSeconds = false;
   float mSecond = 0.0f;

   Matrix hourTransform, minuteTransform, secondTransform;

   private int width, height;

   private float mMinutes, mHour;

   public ClockCalling(Context context) {
      super(context);

      Resources r = context.getResources();

      clockBitmap = BitmapFactory.decodeResource(r, R.drawable.clock);

      hourBitmap = BitmapFactory.decodeResource(r, R.drawable.needle_hours);

      minuteBitmap = BitmapFactory.decodeResource(r, R.drawable.needle_minutes);

      secondBitmap = BitmapFactory.decodeResource(r, R.drawable.needle_seconds);

      hourTransform = new Matrix();
      minuteTransform = new Matrix();
      secondTransform = new Matrix();

      Point p = new Point();
      // The cast requires this constructor to receive an Activity rather than an application
      // context.
      Activity a = (Activity) context;
      a.getWindowManager().getDefaultDisplay().getSize(p);

      width = p.x;
      height = p.y;

      // The halved values become the centre point that onDraw places every bitmap around; a
      // 1080x1920 display gives (540, 960).
      width = width / 2;
      height = height / 2;

      mCalendar = new Time();

   }

   public ClockCalling(Context context, AttributeSet attrs) {
      super(context, attrs, 0);
   }

   /**
    * Recycles each bitmap and nulls its field, and the null checks make a second call harmless.
    */
   public void releaseBitmap() {

      if (clockBitmap != null) {
         clockBitmap.recycle();
         clockBitmap = null;
      }

      if (hourBitmap != null) {
         hourBitmap.recycle();
         hourBitmap = null;
      }

      if (minuteBitmap != null) {
         minuteBitmap.recycle();
         minuteBitmap = null;
      }

      if (secondBitmap != null) {
         secondBitmap.recycle();
         secondBitmap = null;
      }

   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // mAttached stops the receiver from being registered twice, and it is cleared only when the
      // receiver is unregistered.
      if (!mAttached) {
         mAttached = true;
         IntentFilter filter = new IntentFilter();
         filter.addAction(Intent.ACTION_TIME_TICK);
         filter.addAction(Intent.ACTION_TIME_CHANGED);
         filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

         // Passing mHandler delivers broadcasts on the thread that created the view, so onReceive
         // can update fields and call invalidate directly.
         getContext().registerReceiver(mIntentReceiver, filter, null, mHandler);
      }

      // update time
      mCalendar = new Time();
      // The fresh Time uses the default time zone, and reading the time now sets the hands before
      // the first minute tick arrives.
      onTimeChanged();
      counter.start();

   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (mAttached) {
         counter.cancel();
         getContext().unregisterReceiver(mIntentReceiver);
         mAttached = false;

         releaseBitmap();

      }
   }

   private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         // A time-zone change replaces mCalendar with a Time in the new zone; the other actions
         // only refresh the reading.
         if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            String tz = intent.getStringExtra("time-zone");
            mCalendar = new Time(TimeZone.getTimeZone(tz).getID());
         }

         onTimeChanged();

         invalidate();
      }
   };

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      canvas.drawBitmap(clockBitmap, width - (clockBitmap.getWidth() / 2),
              height - (clockBitmap.getHeight() / 2), null);

      // Translating first and then calling preRotate about the bitmap's own centre spins each
      // needle in place around the screen centre.
      hourTransform.setTranslate(width - (hourBitmap.getWidth() / 2),
              height - (hourBitmap.getHeight() / 2));
      // mHour runs from 0 to 23 with a fraction, and anything past 12 wraps: 14.5 gives 435
      // degrees, the same position as 75.
      hourTransform.preRotate(mHour / 12.0f * 360.0f,
              hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);

      canvas.drawBitmap(hourBitmap, hourTransform, null);

      minuteTransform.setTranslate(width - (minuteBitmap.getWidth() / 2),
              height - (minuteBitmap.getHeight() / 2));
      // Six degrees per minute: 30.5 minutes gives 183 degrees.
      minuteTransform.preRotate(mMinutes / 60.0f * 360.0f,
              minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);

      canvas.drawBitmap(minuteBitmap, minuteTransform, null);

      secondTransform
              .setTranslate(width - (secondBitmap.getWidth() / 2), height
                      - (secondBitmap.getHeight() / 2));
      // mSecond already holds degrees (seconds times six), so no conversion is needed here.
      secondTransform.preRotate(mSecond,
              secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);

      canvas.drawBitmap(secondBitmap, secondTransform, null);
   }

   private void onTimeChanged() {
      mCalendar.setToNow();

      // The fractions make the hands move smoothly: at 10:30:30, mMinutes is 30.5 and mHour is
      // about 10.508.
      mMinutes = mCalendar.minute + mCalendar.second / 60.0f;

      mHour = mCalendar.hour + (mMinutes / 60.0f);

   }


   // add second needle
   private class MyCount extends CountDownTimer {

      private MyCount(long millisInFuture, long countDownInterval) {
         super(millisInFuture, countDownInterval);
      }

      @Override
      public void onFinish() {
         counter.start();
      }

      @Override
      public void onTick(long millisUntilFinished) {
         mCalendar.setToNow();
         // Six degrees per second, so at 45 seconds the needle points to 270 degrees.
         mSecond = mCalendar.second * 6.0f;
         mSeconds = true;

         invalidate();
      }
   }
}
