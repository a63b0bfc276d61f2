/*
 * Static helpers for activities. They read the app's version name, check and request runtime
 * permissions and check a permission result. When a needed permission was refused, they send the
 * user to the app's settings page. Requests go through ActivityCompat, so the result arrives in
 * the activity's onRequestPermissionsResult with the given request code.
 */
package com.drasavia.etzy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.drasavia.etzy.R;

/**
 * 系统相关：版本号、运行时权限
 */
public class SystemUtil {

    public static String getVersionName(Context context) {
        try {
            // Returns "" instead of throwing when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 权限已授予时返回 true
     */
    public static boolean checkNeedPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 申请的权限全部授予时返回 true（申请被打断、结果为空时也是 true，不再提示）
     */
    public static boolean verifyNecessaryPermissions(String[] permissions, int[] grantResults) {
        // A single denied entry makes the whole result false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 提示用户到系统设置页开启权限；取消时按 finishOnCancel 关闭当前页面
     */
    public static void showSetPermissionDialog(final Activity activity, String message, boolean cancelable,
                                               final boolean finishOnCancel) {
        // With cancelable false, back and outside taps do not close the dialog, so the user has to
        // pick a button.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 打开本应用的系统设置页
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // The activity stays open behind the settings page, so the permission has
                        // to be checked again when the user returns.
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.alert_button_cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
