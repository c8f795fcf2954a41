/*
 * Stand-in for the permissions library (not served): checks the permissions the phone has granted
 * and tells the handler; asking the user is the phone's part.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        if (denied.isEmpty())
            handler.onGranted();
        else
            handler.onDenied(context, denied);
    }

    public static class Options {
    }
}
