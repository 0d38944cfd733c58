/*
 * Wraps runtime permission checks and requests for an Activity. requestPermission and
 * requestPermissions ask the system, and the answer arrives later as the permission and
 * grant-result arrays that the two result methods here take. When write-storage is granted,
 * StorageUtil.ensureDirs creates the storage folders. handlePermissionResult shows a dialog for
 * some denied permissions, and its positive button opens this app's settings page.
 */
package app.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import dialog.ConfirmDialog;
import res.AppResources;

/**
 * util to handle permission
 */
public abstract class PermissionUtil {

    public static String TAG = "PermissionUtil";

    /**
     * go to the settings page of this app
     */
    public static void goToSettings(Activity activity) {
        // Same action as openAppSettings.
        openAppSettings(activity);
    }

    /**
     * check if this app has the specified permission
     *
     * @param permission String. like "android.permission.CAMERA"
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // Below API 23 manifest permissions are granted at install, so this returns true without
        // checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        // NEW_TASK opens the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI with this app's name selects its details screen.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        Logger.infoTag(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        // Expects grantResults to have the same length as permissions; the loop stops at the first
        // granted write-storage entry, and other entries are only logged.
        for (int i = 0; i < permissions.length; i++) {
            Logger.infoTag(TAG, "onRequestPermissionsResult permission:" + permissions[i] + ", grantResult:"
                    + grantResults[i]);
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                StorageUtil.ensureDirs();
                break;
            }
        }
    }

    /**
     * request the specified permission to the user
     *
     * @param permission     String. like "android.permission.CAMERA"
     * @param requestCode    any int, will later be return to you when granted or denied
     * @return true if this device needs to ask user for permission (means there is no such permission)
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        // Returns true only when a request is made; it returns false when the permission is
        // already granted or the API is below 23. The grant result arrives asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return true;
        } else {
            return false;
        }
    }


    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions,
                                              int[] grantResults) {
        Logger.infoTag(TAG, "requestPermissionResult requestCode:" + requestCode);
        // Entries are checked in order and each branch breaks, so at most one entry is acted on.
        // E.g. [CAMERA denied, WRITE granted] shows the camera dialog and never calls ensureDirs.
        for (int i = 0; i < permissions.length; i++) {
            Logger.infoTag(TAG, "onRequestPermissionsResult permission:" + permissions[i] + ", grantResult:"
                    + grantResults[i]);
            if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                    Manifest.permission.CAMERA.equals(permissions[i])) {
                showPermissionDialog(activity, activity.getString(AppResources.need_camera_permission));
                break;
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog(activity, activity.getString(AppResources.need_storage_permission));
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Creates the storage folders once write access is granted.
                    StorageUtil.ensureDirs();
                }
                break;
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                showPermissionDialog(activity, activity.getString(AppResources.need_location_permission));
                break;
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                    Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                showPermissionDialog(activity, activity.getString(AppResources.need_telephone_permission));
                break;
            }
        }
    }

    /**
     * request multiple permissions at once
     *
     * @param permissions list of permissions, like Manifest.permission.CAMERA
     * @param requestCode any int, will later be return to you when granted or denied
     * @return always true
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Only permissions currently denied are requested; if none are denied, no request is made
        // and no result comes back. The method returns true in every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> request_permissions = new ArrayList<>();
            for (String p : permissions) {
                int per = ContextCompat.checkSelfPermission(activity, p);
                Logger.infoTag(TAG, "checkSelfPermission result:" + per);
                if (per == PackageManager.PERMISSION_DENIED) {
                    request_permissions.add(p);
                }
            }
            if (request_permissions.size() > 0) {
                ActivityCompat.requestPermissions(activity, request_permissions.toArray(new String[0]), requestCode);
            }
        }
        return true;
    }

    /**
     * 确认操作
     */
    public static void showPermissionDialog(Activity activity, String msg) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, null,
                msg,
                activity.getString(AppResources.permission_don_allow),
                activity.getString(AppResources.permission_setting));
        // Not cancelable, so the user must pick one of the two buttons.
        confirmDialog.setCancelable(false);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegative(DialogInterface dialog) {

            }

            @Override
            public void onPositive(DialogInterface dialog) {
                goToSettings(activity);
            }
        });
        confirmDialog.show();
    }
}
