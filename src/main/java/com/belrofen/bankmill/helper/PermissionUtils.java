package com.belrofen.bankmill.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Class for permission requests on run-time. Providing methods to check if a permission is granted, to check if several permissions
 * are granted before proceeding with an operation, and to request permissions.
 */
public class PermissionUtils {

    // Do not let anyone make instances
    private PermissionUtils() {
    }

    /**
     * Check if permissions are granted on run-time.
     *
     * @param context     context on which permissions are checked
     * @param permissions array of permissions which will be checked for granted
     * @return true if all permissions are granted otherwise false
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        try {
            // Below API 23 permissions are granted at install, so the loop is skipped. A null
            // context or null array also yields true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
                for (String permission : permissions) {
                    if (!checkPermission(context, permission)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // After a logged exception the method still returns true.
            Logger.logError(e);
        }
        return true;
    }

    /**
     * Check if permission is granted on run-time
     *
     * @param context    context on which permission check is to be done
     * @param permission name of the permission to be checked against
     * @return true if granted else false
     */
    public static boolean checkPermission(Context context, String permission) {
        try {
            // Any exception is logged and counts as not granted.
            return ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return false;
    }

    /**
     * Request for permissions
     *
     * @param context     on which permissions needs to be asked. Currently it supports activity only
     * @param requestCode to be used to recognize the request
     * @param permissions array of permissions to be asked for
     */
    public static void requestPermissions(Object context, int requestCode, String... permissions) {
        // Only Activity instances get a request; any other object is ignored and nothing is
        // requested.
        if (!(context instanceof Fragment) && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        }
    }
}
