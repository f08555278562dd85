/*
 * Robolectric tests for the lock screen shown over a chosen app. A granted scan must finish the
 * screen, set LockedAppService.topOnce and stop its clock, while a denied scan and the Back key
 * must leave it open.
 */
package com.telrinia.applock.fingerprint;

import static com.telrinia.applock.fingerprint.Scanner.assertClockStopped;
import static com.telrinia.applock.fingerprint.Scanner.idleFor;
import static com.telrinia.applock.fingerprint.Scanner.scan;
import static com.telrinia.applock.fingerprint.Scanner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockedAppActivityTest {

    /**
     * A new activity is built and set up for each test, because JUnit creates a new test instance
     * per test method.
     */
    private final ActivityController<LockedAppActivity> controller = Robolectric.buildActivity(LockedAppActivity.class).setup();
    private final LockedAppActivity activity = controller.get();

    @Test
    public void grantedScanClosesTheScreenAndMarksTheAppOpened() throws InterruptedException {
        // The flag is reset so the assertion below can only pass because this grant set it.
        LockedAppService.topOnce = false;
        scan(activity, R.id.la_btn_finger_scan, true);
        assertEquals("Access Granted", text(activity, R.id.la_text_lock_status));
        idleFor(1000);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(LockedAppService.topOnce);
        // After destroy, the clock must no longer write the time into la_text_time.
        assertClockStopped(activity, R.id.la_text_time);
    }

    @Test
    public void deniedScanAndBackKeepTheScreen() {
        scan(activity, R.id.la_btn_finger_scan, false);
        assertEquals("Locked", text(activity, R.id.la_text_lock_status));
        assertEquals("Access Denied", text(activity, R.id.la_text_access_denied));

        // Back arrives both as key events and as a direct onBackPressed call. None of them may
        // finish the screen, so it cannot be dismissed without a scan.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
