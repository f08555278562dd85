/*
 * Robolectric tests for the app's first screen. They check its locked look and ticking clock, a
 * scan that is granted only when Volume Down is pressed while the button is held, the denial
 * message and its timeout, and the banner, help and Back dialog. Scans and delays run on the
 * paused main looper through the Scanner helpers, so timings such as the 3 s scan and 1 s hand-off
 * are advanced instead of waited for.
 */
package com.telrinia.applock.fingerprint;

import static com.telrinia.applock.fingerprint.Scanner.assertClockStopped;
import static com.telrinia.applock.fingerprint.Scanner.color;
import static com.telrinia.applock.fingerprint.Scanner.idleFor;
import static com.telrinia.applock.fingerprint.Scanner.scan;
import static com.telrinia.applock.fingerprint.Scanner.text;
import static com.telrinia.applock.fingerprint.Scanner.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads which drawable resource the status image was created from, so tests can compare it
     * against ic_locked or ic_accessed.
     */
    private int statusImage() {
        return shadowOf(((ImageView) activity.findViewById(R.id.img_lock_status)).getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void lockScreenShowsLockedAndTicksTimeAndDay() throws InterruptedException {
        assertEquals("Locked", text(activity, R.id.text_lock_status));
        assertEquals(activity.getResources().getColor(R.color.colorRed), color(activity, R.id.text_lock_status));
        assertEquals(R.drawable.ic_locked, statusImage());

        // A real sleep past one second followed by draining the looper lets the clock tick at
        // least once. The time must then read like "09:05 AM" and the day like "Mon, 03 Jun 2024".
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.text_time).matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue(text(activity, R.id.text_day).matches("\\w{3}, \\d\\d \\w{3} \\d{4}"));

        controller.pause().stop().destroy();
        assertClockStopped(activity, R.id.text_time);
    }

    @Test
    public void volumeDownDuringScanGrantsAccessThenOpensAppLock() {
        // A full 3 s hold with Volume Down pressed shows the green "Access Granted" state.
        scan(activity, R.id.btn_finger_scan, true);
        assertEquals("Access Granted", text(activity, R.id.text_lock_status));
        assertEquals(activity.getResources().getColor(R.color.colorGreen), color(activity, R.id.text_lock_status));
        assertEquals(R.drawable.ic_accessed, statusImage());

        // One second later AppLockActivity is started, and after another second the screen is back
        // to "Locked".
        idleFor(1000);
        assertEquals(AppLockActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleFor(1000);
        assertEquals("Locked", text(activity, R.id.text_lock_status));
    }

    @Test
    public void scanWithoutVolumeDownOrLiftedEarlyIsDenied() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records every MediaPlayer created so the test can check at the end that the scanner
        // sound was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        scan(activity, R.id.btn_finger_scan, false);
        assertEquals("Locked", text(activity, R.id.text_lock_status));
        assertEquals("Access Denied", text(activity, R.id.text_access_denied));
        // The denial message clears within 1.8 s.
        idleFor(1800);
        assertEquals("", text(activity, R.id.text_access_denied));

        // Here Volume Down is pressed, but the finger is lifted after 1 s of the 3 s scan, which
        // must still be denied and open nothing.
        touch(activity, R.id.btn_finger_scan, MotionEvent.ACTION_DOWN);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idleFor(1000);
        touch(activity, R.id.btn_finger_scan, MotionEvent.ACTION_UP);
        assertEquals("Access Denied", text(activity, R.id.text_access_denied));
        idleFor(3000);
        assertEquals("Locked", text(activity, R.id.text_lock_status));
        assertNull(nextStarted());
        // END is the state a MediaPlayer reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void bannerOpensStorePageOrWebPageWhenNoStoreAnswers() {
        // The first click starts a market: link for the advertised app. No activity is checked for
        // it yet.
        activity.findViewById(R.id.banner_main).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telrinia.automaticcallrecorderforme", store.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telrinia.automaticcallrecorderforme"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, Robolectric only starts intents that resolve. Only the https
        // page has a resolver, so the second click must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.banner_main).performClick();
        assertEquals(web.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void helpOpensHelpScreen() {
        activity.findViewById(R.id.btn_help).performClick();
        Intent help = nextStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        ViewGroup content = (ViewGroup) helpActivity.findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        // The help layout's first child must carry the instruction about Volume Down.
        assertTrue(shown, shown.contains("Press Volume Down while it scans"));
    }

    @Test
    public void backShowsDialogThatRatesOrExits() {
        // Back does not finish at once but shows a dialog. Rate opens the app's own store page,
        // and Exit finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.rate_popup).performClick();
        assertEquals("market://details?id=com.telrinia.applock.fingerprint", nextStarted().getDataString());
        dialog.findViewById(R.id.exit_popup).performClick();
        assertTrue(activity.isFinishing());
    }
}
