/*
 * Robolectric tests for the app-choosing screen and the service it controls. Each test first
 * installs two fake launcher apps, passes the fingerprint screen in MainActivity, and opens
 * AppLockActivity from the intent MainActivity starts. The tests then click rows and read the
 * saved set, flip the switch, and fake which process is in the foreground to see whether the
 * service puts up the lock screen.
 */
package com.telrinia.applock.fingerprint;

import static com.telrinia.applock.fingerprint.Scanner.idleFor;
import static com.telrinia.applock.fingerprint.Scanner.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppLockActivityTest {

    private static final String MAIL = "com.example.mail", GAME = "com.example.game";

    private final Application application = RuntimeEnvironment.getApplication();
    private AppLockActivity appLock;

    /**
     * A granted scan on MainActivity starts AppLockActivity about a second later. Building the
     * activity from that started intent follows the path a user takes.
     */
    @Before
    public void unlockToAppLock() {
        install(MAIL, "Mail");
        install(GAME, "Game");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        scan(main, R.id.btn_finger_scan, true);
        idleFor(1000);
        appLock = Robolectric.buildActivity(AppLockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void install(String packageName, String label) {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = label;
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        // Both apps answer the launcher query, so AppLockActivity lists them as "Mail" and "Game".
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
    }

    private ListView list() {
        return (ListView) appLock.findViewById(R.id.list_apps);
    }

    /**
     * Looks a row up by its label instead of assuming an order, and fails the test if the label is
     * missing.
     */
    private int position(String label) {
        for (int i = 0; i < list().getCount(); i++) {
            if (label.equals(list().getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private void check(String label) {
        // performItemClick toggles the row's check and then calls the activity's click listener,
        // as a tap would.
        shadowOf(list()).performItemClick(position(label));
    }

    private SharedPreferences storedApps() {
        return application.getSharedPreferences("Stored_App_List", Context.MODE_PRIVATE);
    }

    /**
     * Clicks the switch on, checks that the started service is LockedAppService, and creates that
     * service from the same intent so its checks run in the test.
     */
    private ServiceController<LockedAppService> switchLockOn() {
        ((Switch) appLock.findViewById(R.id.switch_lock)).performClick();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LockedAppService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LockedAppService.class, started).create();
    }

    /**
     * Fakes a process list with this app running as a service and the given package in the
     * foreground. It then sleeps in real time and drains the main looper so that the service's
     * checks have run against that list.
     */
    private void onTop(String packageName) throws InterruptedException {
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo(application.getPackageName(), 1, null);
        service.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo(packageName, 2, new String[] {packageName});
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(Arrays.asList(service, top));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkedAppsAreSavedAndShownAndSwitchRunsAndStopsTheService() {
        check("Mail");
        check("Game");
        // After checking both apps, both packages are stored under DATE_LIST. A second click on
        // Mail removes it again.
        assertEquals(new HashSet<String>(Arrays.asList(MAIL, GAME)), storedApps().getStringSet("DATE_LIST", null));
        check("Mail");
        assertEquals(Collections.singleton(GAME), storedApps().getStringSet("DATE_LIST", null));
        // MainActivity is built again before the new AppLockActivity so that the static state this
        // screen reads is set up. The checks must then match the saved set, with Game checked and
        // Mail not.
        Robolectric.buildActivity(MainActivity.class).setup();
        appLock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        assertTrue(list().isItemChecked(position("Game")));
        assertFalse(list().isItemChecked(position("Mail")));

        SharedPreferences main = PreferenceManager.getDefaultSharedPreferences(application);
        ServiceController<LockedAppService> service = switchLockOn();
        assertTrue(main.getBoolean("wasAppOn", false));

        ((Switch) appLock.findViewById(R.id.switch_lock)).performClick();
        // Turning the switch off must stop the service. "wasAppOn" is expected to be false only
        // after the service has been destroyed.
        assertEquals(LockedAppService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(main.getBoolean("wasAppOn", true));
    }

    @Test
    public void serviceLocksAChosenAppOnTopAndLeavesOthersAlone() throws InterruptedException {
        // topOnce is static and outlives other tests, so it is reset to keep an earlier grant from
        // letting Mail through.
        LockedAppService.topOnce = false;
        check("Mail");
        ServiceController<LockedAppService> service = switchLockOn();

        // Game is not chosen, so having it on top starts nothing, while Mail on top starts the
        // lock screen.
        onTop(GAME);
        assertNull(shadowOf(application).getNextStartedActivity());
        onTop(MAIL);
        Intent lock = shadowOf(application).getNextStartedActivity();
        assertEquals(LockedAppActivity.class.getName(), lock.getComponent().getClassName());

        ActivityController<LockedAppActivity> lockScreen = Robolectric.buildActivity(LockedAppActivity.class, lock).setup();
        // After a granted scan closes the lock screen, Mail on top stays open. Moving to Game and
        // back to Mail locks it again.
        scan(lockScreen.get(), R.id.la_btn_finger_scan, true);
        idleFor(1000);
        lockScreen.pause().stop().destroy();
        shadowOf(application).clearNextStartedActivities();
        onTop(MAIL);
        assertNull(shadowOf(application).getNextStartedActivity());
        onTop(GAME);
        onTop(MAIL);
        assertEquals(LockedAppActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }
}
