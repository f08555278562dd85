package com.telrinia.applock.fingerprint;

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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }
}
