/*
 * Supplies one Google Analytics tracker for the whole app, built from the R.xml.app_tracker
 * configuration the first time it is asked for.
 */
package com.telrinia.applock.fingerprint;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SmartAppLockAnalytics extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private Tracker appTracker;

    /**
     * Synchronized so that two first calls cannot both build a tracker. Every TrackerName gets the
     * same tracker back.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (appTracker == null) {
            appTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return appTracker;
    }
}
