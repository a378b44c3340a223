/*
 * Shows a modal dialog with the SDK's permissions-needed message whenever the permission library
 * calls showRationale, and hands the player's choice back through the RequestExecutor that the
 * library passed in. The permission list is never read, so every request gets the same message.
 */
package com.brimetix.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import id.co.raltatec.android.sdk.common.SdkUtils;

import java.util.List;

/**
 * Tells the player why the permissions are asked for again; continuing asks, cancelling gives up.
 */
public class DefaultRationale implements Rationale {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        // The dialog is not cancelable, so back or an outside touch cannot close it without
        // settling the executor; one of the two buttons has to run.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(context.getString(SdkUtils.msgPermissionsNeeded))
                .setPositiveButton(SdkUtils.actContinue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
