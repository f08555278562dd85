/*
 * Polls every 500 ms for the app in the foreground and opens LockedAppActivity when that app's
 * name is in the stored locked set. A Timer thread sends empty messages to a Handler, and
 * handleMessage performs the check on the thread that created the Handler. topOnce and topChange
 * together keep the lock screen from reopening for an app that has just been unlocked until
 * another app comes to the foreground.
 */
package com.telrinia.applock.fingerprint;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LockedAppService extends Service {

    private static Timer timer;
    public static boolean topOnce = false;
    public String topChange = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        // First tick runs at once, then every 500 ms.
        timer.schedule(new mainTask(), 0, 500);
    }

    private class mainTask extends TimerTask {
        public void run() {
            // The timer thread only signals; the foreground check runs in handleMessage.
            handler.sendEmptyMessage(0);
        }
    }

    private void stopTimer() {
        timer.cancel();
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread running the
     * service's field initialisers, which is the main thread.
     */
    private final Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            // The stored set is read again on every tick, so changes to it take effect by the next
            // poll.
            MainActivity.spStringList = getSharedPreferences("Stored_App_List", MODE_PRIVATE);
            Set<String> lockedApps = MainActivity.spStringList.getStringSet("DATE_LIST", new HashSet<String>());

            // From Lollipop on, the first process marked IMPORTANCE_FOREGROUND is used; older
            // versions use the package of the top task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
                String activityOnTop = "";
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfos) {
                    if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        activityOnTop = runningAppProcessInfo.processName;
                        break;
                    }
                }

                if (lockedApps.contains(activityOnTop)){
                    // topOnce is false until LockedAppActivity's onDestroy sets it, so the lock
                    // opens only while the current app has not yet been unlocked.
                    if (topOnce == false) {
                        Intent intent = new Intent(getApplicationContext(), LockedAppActivity.class);
                        // Starting an activity from a Service context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        topChange = activityOnTop;
                    }
                }
                // Once the foreground differs from the remembered app, the unlock is forgotten, so
                // returning to that app later locks it again.
                if (topChange.equals(activityOnTop) == false){
                    topOnce = false;
                }
            }else{
                @SuppressWarnings("deprecation")
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
                final String activityOnTop = runningTaskInfo.topActivity.getPackageName();

                if (lockedApps.contains(activityOnTop)){
                    if (topOnce == false) {
                        Intent intent = new Intent(getApplicationContext(), LockedAppActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        topChange = activityOnTop;
                    }
                }
                if (topChange.equals(activityOnTop) == false){
                    topOnce = false;
                }
            }
        }

    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.saveSP();
        // Cancelling the timer stops any further ticks.
        stopTimer();
    }

}
