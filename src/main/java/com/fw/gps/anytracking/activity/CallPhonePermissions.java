/*
 * Asks for the CALL_PHONE runtime permission before a call is placed from a Conversation screen,
 * and sends the outcome back to that screen. callWithPermission calls straight through when the
 * permission is already held. Otherwise it stores a pending request and either lets the screen
 * show a rationale or asks the system at once. The activity must then pass its permission result
 * to handlePermissionResult, which grants the call, reports denial or reports never-ask-again, and
 * then clears the pending request.
 */
package com.fw.gps.anytracking.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

abstract class CallPhonePermissions {
    private static final String[] callPermissions = {Manifest.permission.CALL_PHONE};

    /**
     * One static slot is shared by every screen, so only one request is outstanding at a time;
     * each callWithPermission that lacks the permission overwrites it, and a REQUEST_CALL_PHONE
     * result clears it.
     */
    private static GrantableRequest pendingRequest;

    /**
     * Holds the screen only through a WeakReference, so a pending request does not keep a
     * destroyed Conversation alive; each callback returns without action once the screen has been
     * collected.
     */
    private static final class WeakPermissionCallback implements GrantableRequest {

        private final WeakReference<Conversation> conversationRef;

        private final int requestCode;

        @Override
        public void proceed() {
            Conversation conversation = conversationRef.get();
            if (conversation == null) {
                return;
            }
            ActivityCompat.requestPermissions(conversation, callPermissions,
                    Permissions.REQUEST_CALL_PHONE);
        }

        @Override
        public void grant() {
            Conversation conversation = conversationRef.get();
            if (conversation == null) {
                return;
            }
            // The request code first given to callWithPermission comes back here, so the call
            // proceeds with the caller's original code.
            conversation.callPhone(requestCode);
        }

        @Override
        public void cancel() {
            Conversation conversation = conversationRef.get();
            if (conversation == null) {
                return;
            }
            conversation.onCallPhoneDenied();
        }

        private WeakPermissionCallback(Conversation conversation, int requestCode) {
            conversationRef = new WeakReference<>(conversation);
            this.requestCode = requestCode;
        }

    }

    static void callWithPermission(Conversation conversation, int requestCode) {
        if (PermissionUtils.hasSelfPermissions(conversation, callPermissions)) {
            conversation.callPhone(requestCode);
        } else {
            pendingRequest = new WeakPermissionCallback(conversation, requestCode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(conversation, callPermissions)) {
                conversation.showCallPhoneRationale(pendingRequest);
            } else {
                ActivityCompat.requestPermissions(conversation, callPermissions,
                        Permissions.REQUEST_CALL_PHONE);
            }
        }
    }

    static void handlePermissionResult(Conversation conversation, int requestCode,
                                       int[] grantResults) {
        if (requestCode == Permissions.REQUEST_CALL_PHONE) {
            // For apps targeting below API 23, the grant array is not used; the actual permission
            // state decides, and a missing permission is reported as denied. This early return
            // leaves pendingRequest as it is.
            if (conversation.getApplicationInfo().targetSdkVersion < 23
                            && !PermissionUtils.hasSelfPermissions(conversation, callPermissions)) {
                conversation.onCallPhoneDenied();
                return;
            } else if (PermissionUtils.verifyPermissions(grantResults)) {
                if (pendingRequest != null) {
                    pendingRequest.grant();
                }
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(conversation, callPermissions)) {
                conversation.onCallPhoneNeverAskAgain();
            } else {
                conversation.onCallPhoneDenied();
            }
            pendingRequest = null;
        }
    }

    private interface Permissions {
        int REQUEST_CALL_PHONE = 0;
    }
}
