/*
 * The positive action opens LoginActivity with JustFinish under request code 9866, which
 * AccountActivity refreshes on for result 50; activity must be assigned before that click. The
 * negative action only dismisses.
 */
package net.norvito.waple;

import android.content.Intent;

import com.rey.material.app.SimpleDialog;

class LoginDialogBuilder extends SimpleDialog.Builder {
    AccountActivity activity;
    @Override
    public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.putExtra("JustFinish", true);
        activity.startActivityForResult(intent, 9866);

        super.onPositiveActionClicked(fragment);
    }

    @Override
    public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
        super.onNegativeActionClicked(fragment);
    }
}
