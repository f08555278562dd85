package com.telrinia.applock.fingerprint;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's stand-in for SmartAppLockAnalytics in tests and the start: nothing is sent to
 * Google Analytics, and the host knows the scanner sound so that MediaPlayer.create finds it.
 */
public class TestSmartAppLockAnalytics extends SmartAppLockAnalytics {

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics.getInstance(this).setDryRun(true);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + getPackageName() + "/" + R.raw.ic_finger_scanner),
                new ShadowMediaPlayer.MediaInfo(400, 0));
    }
}
