/*
 * Looks up the label of one of the app's screens, found by joining the package name with a class
 * name from a string array, and gives the app name when the index is out of range or no such
 * activity is registered.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** The title of a screen named by its index in activity_000_classes. */
final class ActivityTitleResolver {
    private ActivityTitleResolver() {
    }

    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex < 0) || (activityIndex >= classNames.length)) {
            return context.getString(R.string.app_name);
        }
        try {
            // The array's names are relative, so "Main" in package p is looked up as component
            // p.Main.
            ActivityInfo info = context.getPackageManager().getActivityInfo(new android.content.ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]), 0);
            return info.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }
}
