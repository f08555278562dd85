/*
 * Checks that MainActivity and LockedAppActivity each report their screen name on the same shared
 * app tracker.
 */
package com.telrinia.applock.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartAppLockAnalyticsTest {

    @Test
    public void eachScreenSetsItsNameOnTheOneAppTracker() {
        SmartAppLockAnalytics application = (SmartAppLockAnalytics) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Tracker tracker = application.getTracker(SmartAppLockAnalytics.TrackerName.APP_TRACKER);
        // "&cd" is the tracker's screen-name parameter, so it holds the last screen that reported
        // itself.
        assertEquals("MainActivity", tracker.get("&cd"));

        Robolectric.buildActivity(LockedAppActivity.class).setup();
        // Asking again must return the very same tracker, so the second screen's name overwrites
        // the first.
        assertSame(tracker, application.getTracker(SmartAppLockAnalytics.TrackerName.APP_TRACKER));
        assertEquals("LockedAppActivity", tracker.get("&cd"));
    }
}
