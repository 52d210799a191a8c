/*
 * Requests Android runtime permissions for an activity and reports the outcome through
 * IPermissions callbacks. askForPermissions collects every permission not yet granted; if any of
 * them has no rationale to show, it first shows an OK/Cancel dialog listing those descriptions,
 * and otherwise it requests at once. The activity must forward its permission result to
 * onRequestPermissionsResult, which calls permissionOk when all were granted and
 * canceledPermissionDialog otherwise. The activity is cast to IPermissions, so one that does not
 * implement it fails with ClassCastException at callback time.
 */
package com.bribeno.farmacopedialib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bribeno.farmacopedialib.R;

import java.util.ArrayList;
import java.util.List;

public class Permissions {

    /**
     * Shorthand that checks only CALL_PHONE, described by the make_calls string, through the
     * null-list branch below.
     */
    public static boolean askForPermissions(final Activity activity, final int requestCode)
    {
        return Permissions.askForPermissions(activity, requestCode, null);
    }

    /**
     * Returns true when a dialog or system request was started, so the caller should wait for a
     * callback; false means every listed permission is already granted and no callback follows.
     */
    public static boolean askForPermissions(final Activity activity, final int requestCode, ArrayList<PermissionPair> permissions)
    {
        List<String> deniedPermissionsDesc = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (permissions != null) {
            for (int i = 0; i < permissions.size(); i++) {
                if (!Permissions.addPermission(activity, permissionsList, permissions.get(i).mPermissionName))
                    deniedPermissionsDesc.add(permissions.get(i).mPermissionDesc);
            }
        } else {
            if (!Permissions.addPermission(activity, permissionsList, android.Manifest.permission.CALL_PHONE))
                deniedPermissionsDesc.add(activity.getString(R.string.make_calls));
        }
        if (permissionsList.size() > 0) {
            if (deniedPermissionsDesc.size() > 0) {
                // Descriptions are joined with commas after the prefix and a space, so
                // descriptions A and B give the prefix followed by "A, B".
                String text = activity.getString(R.string.you_need_to_grant_access_to) + " " + deniedPermissionsDesc.get(0);
                for (int i = 1; i < deniedPermissionsDesc.size(); i++)
                    text = text + ", " + deniedPermissionsDesc.get(i);
                Permissions.showMessageOKCancel(activity, text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The system request runs only after OK is pressed, and its result
                                // reaches the activity under the same requestCode, which the
                                // activity then passes to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                                        requestCode);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            // Cancel skips the system request and reports the cancellation
                            // straight to the activity.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((IPermissions) activity).canceledPermissionDialog(requestCode);
                            }
                        }
                );
                return true;
            } else {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), requestCode);
                return true;
            }
        } else
            return false;
    }

    public static void onRequestPermissionsResult (Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionsOk = true;
        // The loop stops at the first denied result; an empty permissions array leaves
        // permissionsOk true, so permissionOk is called. grantResults must be at least as long as
        // permissions.
        for (int i = 0; i < permissions.length && permissionsOk; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                permissionsOk = false;
        if (permissionsOk)
            ((IPermissions)activity).permissionOk(requestCode);
        else {
            Toast.makeText(activity, activity.getString(R.string.some_permission_is_denied), Toast.LENGTH_SHORT).show();
            ((IPermissions)activity).canceledPermissionDialog(requestCode);
        }
    }

    private static void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * An ungranted permission is always added to the list; the method returns false only when it
     * is ungranted and no rationale should be shown, and a granted permission returns true without
     * being added.
     */
    private static boolean addPermission(Activity activity, List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return false;
        }
        return true;
    }

    public interface IPermissions {
        public void permissionOk(int requestCode);
        public void canceledPermissionDialog(int requestCode);
    }

    /**
     * Pairs a permission name with the description shown for it in the dialog.
     */
    public static class PermissionPair {
        protected String mPermissionName;
        protected String mPermissionDesc;

        public PermissionPair(String permissionName, String permissionDesc) {
            mPermissionName = permissionName;
            mPermissionDesc = permissionDesc;
        }
    }
}
