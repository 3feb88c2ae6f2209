/*
 * Places a phone call to the number in the "phone" extra once the CALL_PHONE permission is
 * available, with the permission flow run by CallPhonePermissions. The call button hands this
 * screen and REQUEST_CALL to CallPhonePermissions.callWithPermission, which calls back into the
 * package-private methods here. callPhone dials, showCallPhoneRationale asks first, and
 * onCallPhoneDenied or onCallPhoneNeverAskAgain report a refusal. onRequestPermissionsResult
 * passes the system's answer back to the same helper.
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fw.gps.anytracking.R;

import permissions.dispatcher.GrantableRequest;

/**
 * Calls the device at the number in the "phone" extra, through CallPhonePermissions.
 */
public class Conversation extends Activity {
    private static final int REQUEST_CALL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.conversation);
        findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallPhonePermissions.callWithPermission(Conversation.this, REQUEST_CALL);
            }
        });
    }

    /**
     * Package-private so CallPhonePermissions can reach it; the number is appended as given, so
     * "13800000101" becomes "tel:13800000101".
     */
    void callPhone(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + getIntent().getStringExtra("phone")));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallPhonePermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * OK lets the pending request go on to ask the system; Cancel drops it, which the tests show
     * ends in the denied toast.
     */
    void showCallPhoneRationale(final GrantableRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.call_rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    void onCallPhoneDenied() {
        Toast.makeText(this, R.string.call_denied, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when further prompts are blocked, so the user can only turn the permission on in the
     * app settings.
     */
    void onCallPhoneNeverAskAgain() {
        Toast.makeText(this, R.string.call_never_ask, Toast.LENGTH_LONG).show();
    }
}
