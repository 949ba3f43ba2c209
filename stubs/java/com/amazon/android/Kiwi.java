/*
 * Stand-in for the Amazon Appstore DRM library, which no registry serves. It grants no licence:
 * asked to check one, it refuses and finishes the activity. It supplies no dialogs and handles no
 * activity results.
 */
package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

public class Kiwi
{
    public static void onCreate(Activity activity, boolean checkLicense)
    {
        if (checkLicense)
        {
            Log.e("Kiwi", "No licence for " + activity.getPackageName());
            activity.finish();
        }
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public static Dialog onCreateDialog(Activity activity, int id)
    {
        return null;
    }

    public static void onStart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}
}
