/*
 * Shows a lock screen with a simulated fingerprint scan, a live clock and a help button, and
 * launches AppLockActivity only when the scan condition is met. Holding the scan button starts
 * sound, vibration and animations and schedules a check three seconds later. The check grants
 * access only if the volume-down key, caught in dispatchKeyEvent, set isVolumePressed before the
 * timer fired. Lifting the finger early cancels the check and shows "Access Denied". A background
 * thread refreshes the time and date each second until onDestroy interrupts it. Back opens a
 * rate-or-exit dialog, and onStart/onStop report the screen to Google Analytics.
 */
package com.telrinia.applock.fingerprint;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Activity whose static preference handles and list are filled in onCreate, so other code reading
 * them depends on this activity having been created first.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * spMain is the default preference file; spStringList is the private "Stored_App_List" file
     * that stringlist is loaded from.
     */
    public static SharedPreferences spMain, spStringList;
    public static SharedPreferences.Editor editMain, spStringListEditor;
    public static List<String> stringlist;
    /**
     * Scan state shared between the touch listener, its delayed runnables and dispatchKeyEvent;
     * onCreate resets it because static fields outlive the activity instance.
     */
    private static boolean isFingerSuccess = false, isVolumePressed = false, isAccessDenied = false;
    public static boolean wasAppOn = false;

    private Typeface typeface;
    private Vibrator vibrator;
    private Animation animUpDown, animBlink;

    private ImageView imgLockStatus, imgFingerScanner;
    private TextView textLockStatus, textAccessDenied, textTime, textDay;
    private ImageButton btnBanner, btnFingerScan, btnHelp;
    private String strRating = "https://play.google.com/store/apps/details?id=com.telrinia.applock.fingerprint",
            strBanner = "https://play.google.com/store/apps/details?id=com.telrinia.automaticcallrecorderforme";
    private MediaPlayer mpFingerScanner;
    /**
     * Handler of the pending three-second scan check; removeCallbacksAndMessages on it cancels
     * that check when the finger lifts.
     */
    private Handler handlerFinger;
    private Thread tSetTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Tracker mTracker = ((SmartAppLockAnalytics) getApplication()).getTracker(SmartAppLockAnalytics.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        spMain = PreferenceManager.getDefaultSharedPreferences(this);
        editMain = spMain.edit();
        editMain.apply();
        editMain.commit();

        btnBanner = (ImageButton) findViewById(R.id.banner_main);
        btnBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Uri.parse(strBanner).getQueryParameter("id")));
                    startActivity(intentPlayStore);
                } catch (ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(strBanner));
                    startActivity(intentWebPlayStore);
                }
            }
        });

        spMain = PreferenceManager.getDefaultSharedPreferences(this);
        wasAppOn = spMain.getBoolean("wasAppOn", false);

        spStringList = getSharedPreferences("Stored_App_List", MODE_PRIVATE);
        stringlist = new ArrayList<String>();

        // A null set means nothing was saved yet, so stringlist stays empty; because the data
        // comes from a Set, the list order is unspecified.
        Set<String> set = spStringList.getStringSet("DATE_LIST", null);
        if (set != null)
            stringlist.addAll(set);

        isFingerSuccess = false;
        isVolumePressed = false;
        isAccessDenied = false;

        typeface = Typeface.createFromAsset(getAssets(), "fonts/ic_custom_font.ttf");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        animUpDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_up_down);
        animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_blink);

        imgLockStatus = (ImageView) findViewById(R.id.img_lock_status);
        textLockStatus = (TextView) findViewById(R.id.text_lock_status);
        textAccessDenied = (TextView) findViewById(R.id.text_access_denied);
        textTime = (TextView) findViewById(R.id.text_time);
        textDay = (TextView) findViewById(R.id.text_day);
        btnFingerScan = (ImageButton) findViewById(R.id.btn_finger_scan);
        btnHelp = (ImageButton) findViewById(R.id.btn_help);
        imgFingerScanner = (ImageView) findViewById(R.id.img_finger_scanner);

        textLockStatus.setTypeface(typeface);
        textAccessDenied.setTypeface(typeface);
        textTime.setTypeface(typeface);
        textDay.setTypeface(typeface);

        imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
        textLockStatus.setText("Locked");
        textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
        textAccessDenied.setText("");

        // Clock thread: it sleeps first, so the time and date first appear about one second after
        // creation. The text updates are posted to the UI thread because views may only be touched
        // there.
        tSetTime = new Thread() {
            @Override
            public void run() {
                try {
                    // onDestroy interrupts the thread; that either ends this loop check or makes
                    // sleep throw InterruptedException, which is caught to let run return.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Date date = Calendar.getInstance().getTime();
                                textTime.setText(DateFormat.format("hh:mm a", date));
                                textDay.setText(DateFormat.format("EE, dd MMM yyyy", date));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        tSetTime.start();

        // Vibration pattern: wait 0 ms, vibrate 200 ms, pause 300 ms; with repeat index 0 it loops
        // until vibrator.cancel().
        long[] pattern = {0, 200, 300};

        btnFingerScan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Releasing any earlier player before creating a new one keeps repeated
                    // touches from leaving several MediaPlayer instances holding audio resources.
                    if (mpFingerScanner != null) {
                        mpFingerScanner.release();
                    }
                    mpFingerScanner = MediaPlayer.create(getApplicationContext(), R.raw.ic_finger_scanner);
                    mpFingerScanner.start();
                    imgFingerScanner.setVisibility(View.VISIBLE);
                    imgFingerScanner.startAnimation(animUpDown);
                    vibrator.vibrate(pattern, 0);
                    imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
                    imgLockStatus.startAnimation(animBlink);
                    textLockStatus.setText("Scanning...");
                    textLockStatus.setTextColor(getResources().getColor(R.color.colorBlack));
                    textLockStatus.startAnimation(animBlink);
                    textAccessDenied.setText("");
                    textAccessDenied.clearAnimation();
                    // Reset so a release before the timer fires counts as a failed scan.
                    isFingerSuccess = false;

                    // Scan check that runs three seconds after touch-down unless ACTION_UP or
                    // ACTION_CANCEL removes it first.
                    handlerFinger = new Handler();
                    handlerFinger.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the hold as long enough. Access then also needs
                            // isVolumePressed, which is set by volume-down at any time after the
                            // last reset: onCreate, a release, a denial or a launch.
                            isFingerSuccess = true;
                            if (isFingerSuccess && isVolumePressed) {
                                imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_accessed));
                                imgLockStatus.clearAnimation();
                                textLockStatus.setText("Access Granted");
                                textLockStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                                textLockStatus.clearAnimation();
                                imgFingerScanner.clearAnimation();
                                imgFingerScanner.setVisibility(View.INVISIBLE);
                                vibrator.cancel();
                                mpFingerScanner.stop();
                                // Clears any other messages queued on the scan handler so no stale
                                // check runs after access is granted.
                                handlerFinger.removeCallbacksAndMessages(null);

                                // Two one-second steps: after 1 s AppLockActivity starts and the
                                // flags and feedback are reset; after another 1 s this screen goes
                                // back to "Locked" for the next visit.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getApplicationContext(), AppLockActivity.class);
                                        startActivity(intent);
                                        isVolumePressed = false;
                                        vibrator.cancel();
                                        mpFingerScanner.stop();

                                        Handler handlerInner = new Handler();
                                        handlerInner.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
                                                imgLockStatus.clearAnimation();
                                                textLockStatus.setText("Locked");
                                                textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
                                                textLockStatus.clearAnimation();
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            } else {
                                // Held for three seconds without volume-down: all flags are
                                // cleared so the next attempt starts fresh. isAccessDenied records
                                // the denial for the release handler.
                                isFingerSuccess = false;
                                isVolumePressed = false;
                                isAccessDenied = true;

                                imgFingerScanner.clearAnimation();
                                imgFingerScanner.setVisibility(View.INVISIBLE);
                                vibrator.cancel();
                                mpFingerScanner.stop();
                                handlerFinger.removeCallbacksAndMessages(null);

                                imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
                                imgLockStatus.clearAnimation();
                                textLockStatus.setText("Locked");
                                textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
                                textLockStatus.clearAnimation();
                                textAccessDenied.setText("Access Denied");
                                textAccessDenied.startAnimation(animBlink);

                                // The denial message blinks for 1800 ms and is then cleared.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textAccessDenied.setText("");
                                        textAccessDenied.clearAnimation();
                                    }
                                }, 1800);
                            }
                        }
                    }, 3000);
                }

                // On release or cancel, the scan feedback stops and the pending three-second check
                // is removed, so lifting early never reaches the grant branch.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    isVolumePressed = false;
                    imgFingerScanner.clearAnimation();
                    imgFingerScanner.setVisibility(View.INVISIBLE);
                    vibrator.cancel();
                    mpFingerScanner.stop();
                    handlerFinger.removeCallbacksAndMessages(null);
                    // isFingerSuccess is still false here if the finger lifted before the timer or
                    // if the timer ran the denial branch, which resets it; either way "Access
                    // Denied" is shown again.
                    if (!isFingerSuccess) {
                        isAccessDenied = true;
                        imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
                        imgLockStatus.clearAnimation();
                        textLockStatus.setText("Locked");
                        textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
                        textLockStatus.clearAnimation();
                        textAccessDenied.setText("Access Denied");
                        textAccessDenied.startAnimation(animBlink);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textAccessDenied.setText("");
                                textAccessDenied.clearAnimation();
                            }
                        }, 1800);
                    }
                    if (!isFingerSuccess && !isAccessDenied) {
                        isAccessDenied = false;
                        imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
                        imgLockStatus.clearAnimation();
                        textLockStatus.setText("Locked");
                        textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
                        textLockStatus.clearAnimation();
                        textAccessDenied.setText("Access Denied");
                        textAccessDenied.startAnimation(animBlink);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textAccessDenied.setText("");
                                textAccessDenied.clearAnimation();
                            }
                        }, 1800);
                    }
                }
                // Returning false leaves the event unconsumed, so the button keeps its normal
                // touch handling.
                return false;
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Intercepts keys before the activity's normal handling. Volume-down is always consumed, both
     * press and release, so it does not change the volume. Only its press sets the flag the scan
     * check reads. All other keys, including back, go to super, which routes back to onKeyDown.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = true;

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    isVolumePressed = true;
                }
                break;
            default:
                consumed = super.dispatchKeyEvent(event);
                break;
        }
        return consumed;
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog);
            Button rateDialogButton = (Button) dialog.findViewById(R.id.rate_popup);
            rateDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same market-then-web fallback as the banner, using the rating listing's
                        // "id" parameter.
                        Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Uri.parse(strRating).getQueryParameter("id")));
                        startActivity(intentPlayStore);
                    } catch (ActivityNotFoundException e) {
                        Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(strRating));
                        startActivity(intentWebPlayStore);
                    }
                }
            });
            Button exitDialogButton = (Button) dialog.findViewById(R.id.exit_popup);
            exitDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the dialog's exit button closes the activity; back itself never does.
                    finish();
                }
            });

            dialog.show();

        }
        // Returns true for back so the default handling, which would finish the activity, is
        // skipped; other keys keep the superclass result.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clock thread so it no longer posts updates to this activity's views after it
        // is destroyed.
        tSetTime.interrupt();
    }

    /**
     * Static helper that stores wasAppOn as false in the default preferences. It uses the editor
     * created in onCreate, so it must only be called after this activity has been created.
     */
    public static void saveSP() {
        editMain.putBoolean("wasAppOn", false);
        editMain.apply();
        editMain.commit();
    }

    /**
     * Pairs with onStop to report when the activity becomes visible and stops being visible, for
     * Analytics screen timing.
     */
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
