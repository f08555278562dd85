package com.telrinia.applock.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the phone. It opens the app as the launcher would and prints what the
 * lock screen shows once its clock has ticked. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(application.getString(R.string.app_name) + ": " + screen.getSimpleName());
        System.out.println("status: " + Scanner.text(activity, R.id.text_lock_status));
        System.out.println("time:   " + Scanner.text(activity, R.id.text_time));
        System.out.println("day:    " + Scanner.text(activity, R.id.text_day));
    }
}
