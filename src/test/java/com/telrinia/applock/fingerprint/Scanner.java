package com.telrinia.applock.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

/** What a user does on the two scanner screens, and what they read there. */
final class Scanner {

    private Scanner() {
    }

    /** Holds the scanner button through the 3 s scan, pressing Volume Down during it if asked. */
    static void scan(Activity activity, int buttonId, boolean volumeDown) {
        touch(activity, buttonId, MotionEvent.ACTION_DOWN);
        if (volumeDown) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        idleFor(3000);
    }

    static void touch(Activity activity, int buttonId, int action) {
        activity.findViewById(buttonId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** After a screen is destroyed, its clock must leave the time view alone past the next tick. */
    static void assertClockStopped(Activity activity, int timeId) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(timeId)).setText("");
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(activity, timeId));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }
}
