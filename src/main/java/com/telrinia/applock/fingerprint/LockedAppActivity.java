/*
 * Shows a full-screen lock screen that grants access only when the scan button is held for three
 * seconds and the volume-down key is pressed during that hold. onCreate starts a clock thread and
 * attaches a touch listener. ACTION_DOWN starts sound, vibration and animations, then posts a 3000
 * ms check that reads the isVolumePressed flag set by dispatchKeyEvent. Lifting the finger early
 * cancels that check and shows "Access Denied". On success the activity finishes after one second,
 * and onDestroy tells LockedAppService not to reopen the lock for the same foreground app.
 */
package com.telrinia.applock.fingerprint;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;

public class LockedAppActivity extends Activity {

    /**
     * Static, so every instance shares these flags; onCreate resets them so a previous lock
     * screen's state does not carry over. isVolumePressed is written by dispatchKeyEvent and read
     * by the delayed check posted on touch.
     */
    private static boolean isFingerSuccess = false, isVolumePressed = false, isAccessDenied = false;

    private Handler handlerFinger;
    /**
     * Runs until onDestroy interrupts it.
     */
    private Thread tSetTime;
    /**
     * Replaced with a new player on every touch-down.
     */
    private MediaPlayer mpFingerScanner;
    private Typeface typeface;
    private Vibrator vibrator;
    private Animation animUpDown, animBlink;
    private TextView textLockStatus, textAccessDenied, textTime, textDay;
    private ImageView imgLockStatus, imgFingerScanner;
    private ImageButton btnFingerScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_app);

        // Obtain the shared Tracker instance.
        SmartAppLockAnalytics application = (SmartAppLockAnalytics) getApplication();
        Tracker mTracker = application.getTracker(SmartAppLockAnalytics.TrackerName.APP_TRACKER);
        // Advertising id collection is switched on before the screen view hit is sent, so that hit
        // already uses it.
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("LockedAppActivity");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        isFingerSuccess = false;
        isVolumePressed = false;
        isAccessDenied = false;

        // One custom font is loaded once and applied to all four text views below.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/ic_custom_font.ttf");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        animUpDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_up_down);
        animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_blink);

        imgLockStatus = (ImageView) findViewById(R.id.la_img_lock_status);
        textLockStatus = (TextView) findViewById(R.id.la_text_lock_status);
        textAccessDenied = (TextView) findViewById(R.id.la_text_access_denied);
        textTime = (TextView) findViewById(R.id.la_text_time);
        textDay = (TextView) findViewById(R.id.la_text_day);
        btnFingerScan = (ImageButton) findViewById(R.id.la_btn_finger_scan);
        imgFingerScanner = (ImageView) findViewById(R.id.la_img_finger_scanner);

        textLockStatus.setTypeface(typeface);
        textAccessDenied.setTypeface(typeface);
        textTime.setTypeface(typeface);
        textDay.setTypeface(typeface);

        imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
        textLockStatus.setText("Locked");
        textLockStatus.setTextColor(getResources().getColor(R.color.colorRed));
        textAccessDenied.setText("");

        // Date and Time
        tSetTime = new Thread() {

            @Override
            public void run() {
                // Each pass sleeps before updating, so the clock text first appears after one
                // second; an interrupt during the sleep throws InterruptedException, which leaves
                // the loop and ends the thread.
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // The views may only be changed on the UI thread, so each update is posted
                        // there from this background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Date now = Calendar.getInstance().getTime();
                                // "hh:mm a" is a 12-hour time with marker, e.g. 02:05 PM; the day
                                // line reads like Mon, 03 Jun 2024.
                                textTime.setText(DateFormat.format("hh:mm a", now));
                                textDay.setText(DateFormat.format("EE, dd MMM yyyy", now));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        tSetTime.start();

        // Fingerprint Scanner

        final long[] pattern = {0, 200, 300};

        btnFingerScan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getActionMasked();

                switch (action) {

                    case MotionEvent.ACTION_DOWN:

                        // The previous player is released before a new one is created, so repeated
                        // touches do not leave earlier players holding the audio resource.
                        if (mpFingerScanner != null) {
                            mpFingerScanner.release();
                        }
                        mpFingerScanner = MediaPlayer.create(getApplicationContext(), R.raw.ic_finger_scanner);
                        mpFingerScanner.start();
                        imgFingerScanner.setVisibility(View.VISIBLE);
                        imgFingerScanner.startAnimation(animUpDown);
                        // The pattern {0, 200, 300} with repeat index 0 means no delay, 200 ms on,
                        // 300 ms off, looping from the start until vibrator.cancel() is called.
                        vibrator.vibrate(pattern, 0);
                        imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
                        imgLockStatus.startAnimation(animBlink);
                        textLockStatus.setText("Scanning...");
                        textLockStatus.setTextColor(getResources().getColor(R.color.colorBlack));
                        textLockStatus.startAnimation(animBlink);
                        textAccessDenied.setText("");
                        textAccessDenied.clearAnimation();

                        // Cleared so a grant from an earlier touch does not count; it becomes true
                        // again only if the finger is still down when the 3000 ms runnable fires,
                        // because ACTION_UP removes that runnable first.
                        isFingerSuccess = false;
                        handlerFinger = new Handler();
                        handlerFinger.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFingerSuccess = true;

                                // Access needs a volume-down press; since only a finger lift or
                                // this decision clears isVolumePressed, a press made after the
                                // previous lift but before this touch also counts.
                                if (isFingerSuccess && isVolumePressed){
                                    imgLockStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_accessed));
                                    imgLockStatus.clearAnimation();
                                    textLockStatus.setText("Access Granted");
                                    textLockStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                                    textLockStatus.clearAnimation();

                                    imgFingerScanner.clearAnimation();
                                    imgFingerScanner.setVisibility(View.INVISIBLE);
                                    vibrator.cancel();
                                    mpFingerScanner.stop();

                                    // Drops anything else still queued on this handler; the
                                    // runnable itself is already executing.
                                    handlerFinger.removeCallbacksAndMessages(null);

                                    // Cleared so the next attempt needs a fresh volume-down press.
                                    isVolumePressed = false;

                                    vibrator.cancel();
                                    mpFingerScanner.stop();

                                    Handler handler = new Handler();

                                    // The one-second delay lets "Access Granted" stay visible
                                    // before finish() destroys the activity and triggers
                                    // onDestroy.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }, 1000);
                                }else {
                                    // isFingerSuccess stays false here, so when the finger is
                                    // lifted later, ACTION_UP shows the denied message again.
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

                                    Handler handler = new Handler();

                                    // After 1800 ms the blinking denial message is blanked.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            textAccessDenied.setText("");
                                            textAccessDenied.clearAnimation();
                                        }
                                    }, 1800);
                                }
                            }
                        }, 3000);

                        break;


                    case MotionEvent.ACTION_UP:
                    // A cancelled gesture is handled exactly like a lift.
                    case MotionEvent.ACTION_CANCEL:
                        isVolumePressed = false;

                        imgFingerScanner.clearAnimation();
                        imgFingerScanner.setVisibility(View.INVISIBLE);
                        vibrator.cancel();
                        mpFingerScanner.stop();

                        // Removing the pending check here is what makes a lift before 3000 ms
                        // always end in denial.
                        handlerFinger.removeCallbacksAndMessages(null);

                        // After a grant isFingerSuccess remains true, so lifting the finger then
                        // shows no denial.
                        if (isFingerSuccess == false){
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
                                public void run() {
                                    textAccessDenied.setText("");
                                    textAccessDenied.clearAnimation();
                                }
                            }, 1800);

                        }

                        if (isFingerSuccess == false && isAccessDenied == false){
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
                                public void run() {
                                    textAccessDenied.setText("");
                                    textAccessDenied.clearAnimation();
                                }
                            }, 1800);
                        }
                        break;
                }

                // Returning false passes each event on to the button's own touch handling.
                return false;
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {

        int action = key.getAction();
        int keyCode = key.getKeyCode();

        // Volume-down is consumed for both press and release, so the system volume does not
        // change; only the press sets the flag.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {isVolumePressed = true;}
                return true;
            default:
                return super.dispatchKeyEvent(key);
        }
    }

    /**
     * Left empty so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // Back is consumed here; every other key returns false to signal it was not handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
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
        // Marks the current foreground app as unlocked; LockedAppService clears the flag when a
        // different app comes to the foreground.
        LockedAppService.topOnce = true;
        // Ends the clock thread, which would otherwise keep posting updates to the views of a
        // destroyed activity.
        tSetTime.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics can track this activity's visible
        // time.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
