/*
 * Looks up a screen's display label: the index picks an activity class name from a string array,
 * the name is qualified with the app's package, and the package manager's activity info supplies
 * the label.
 */
package com.dorvavex.kubarmu;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at that index of activity_000_classes, or "" for an index outside it.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // The array holds names relative to the package, so "Main" becomes the package name
            // plus ".Main"; a name with no declared activity throws NameNotFoundException and
            // yields "".
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
