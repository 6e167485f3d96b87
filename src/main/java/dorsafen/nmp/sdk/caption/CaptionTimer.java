/*
 * Runs a Runnable once after a delay that can be paused and resumed, using a Handler bound to the
 * Looper of the thread that built the timer. setDuration sets the time remaining, start posts the
 * task and records the wall-clock start, and pause cancels the task and subtracts the time that
 * has passed.
 */
package dorsafen.nmp.sdk.caption;

import android.os.Handler;

public class CaptionTimer {
  private static final String TAG = "CaptionTimer";
  private Handler mHandler = new Handler();
  private Runnable mRunnable;

  private long mStartTime = 0;
  private long mTimeRemaining = 0;

  public CaptionTimer(Runnable aRunnable) {
    mRunnable = aRunnable;
  }

  public void setDuration(long delay, boolean start) {
    mTimeRemaining = delay;

    if (start) {
      cancel();
      start();
    }
  }

  /**
   * start() does not cancel a pending post first, whereas setDuration(d, true) cancels before it
   * starts.
   */
  public void start() {
    mHandler.postDelayed(mRunnable, mTimeRemaining);
    mStartTime = System.currentTimeMillis();
  }

  public void pause() {
    cancel();

    // decrement the time remaining with the time elapsed since the last start, once
    if (mStartTime != 0) {
      // For example, 5000 ms posted and paused after 2000 ms leaves 3000 ms for the next start().
      mTimeRemaining -= System.currentTimeMillis() - mStartTime;
      mStartTime = 0;
    }
  }

  public void cancel() {
    mHandler.removeCallbacks(mRunnable);
  }
}
