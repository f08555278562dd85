/*
 * Shows every launchable app as a checkable list and keeps the checked package names in the shared
 * set held by MainActivity, saving a copy of that set after each click. A switch starts or stops
 * LockedAppService and records in MainActivity's preferences that locking is on. The screen reads
 * and writes MainActivity's static fields, so MainActivity must have set them up before this
 * activity is created.
 */
package com.telrinia.applock.fingerprint;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppLockActivity extends AppCompatActivity {

    /**
     * Parallel to the adapter's labels: index i here is the package of the row at position i,
     * which is how clicks and restored checks map rows to packages.
     */
    private final List<String> packageNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        // The editor is stored in MainActivity's static field and reused by every later click on
        // the list.
        MainActivity.spStringListEditor = MainActivity.spStringList.edit();

        PackageManager packageManager = getPackageManager();
        Intent intentLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> appLabels = new ArrayList<String>();
        // Labels and package names are added in the same loop so the two lists stay the same
        // length and in the same order.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intentLauncher, 0)) {
            appLabels.add(resolveInfo.loadLabel(packageManager).toString());
            packageNames.add(resolveInfo.activityInfo.packageName);
        }

        final ListView listApps = (ListView) findViewById(R.id.list_apps);
        listApps.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listApps.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, appLabels));
        for (int i = 0; i < packageNames.size(); i++) {
            // Restores the checks from the saved set, e.g. with Mail at 0 and Game at 1 and only
            // the Game package stored, only row 1 is checked.
            listApps.setItemChecked(i, MainActivity.stringlist.contains(packageNames.get(i)));
        }
        listApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = packageNames.get(position);
                // In multiple-choice mode the ListView has already toggled the row before this
                // listener runs. Removing first and re-adding only if checked keeps one entry per
                // package whichever way the row was toggled.
                MainActivity.stringlist.remove(packageName);
                if (listApps.isItemChecked(position)) {
                    MainActivity.stringlist.add(packageName);
                }
                // The whole set is written again on every click, as a new HashSet rather than the
                // live list.
                MainActivity.spStringListEditor.putStringSet("DATE_LIST", new HashSet<String>(MainActivity.stringlist));
                MainActivity.spStringListEditor.apply();
            }
        });

        Switch switchLock = (Switch) findViewById(R.id.switch_lock);
        // The switch starts in the state last recorded in MainActivity.wasAppOn.
        switchLock.setChecked(MainActivity.wasAppOn);
        switchLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.wasAppOn = isChecked;
                Intent intentService = new Intent(getApplicationContext(), LockedAppService.class);
                if (isChecked) {
                    // Only turning the switch on writes to the preferences here. Turning it off
                    // just stops the service.
                    MainActivity.editMain.putBoolean("wasAppOn", true);
                    MainActivity.editMain.apply();
                    startService(intentService);
                } else {
                    stopService(intentService);
                }
            }
        });
    }
}
