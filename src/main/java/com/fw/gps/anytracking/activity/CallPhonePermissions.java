package com.fw.gps.anytracking.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import p1.a_2;
import p1.c_2;

/**
 * Static helpers that place a call from Conversation, asking for CALL_PHONE first when it is not
 * held.
 */
abstract class CallPhonePermissions {
    private static final String[] callPermissions = {Manifest.permission.CALL_PHONE};

    /**
     * Holds one pending request at a time, and each new attempt replaces it.
     */
    private static a_2 pendingRequest;

    private static final class WeakPermissionCallback implements a_2 {

        /**
         * Weak so the static pendingRequest does not keep a finished Conversation alive. Every
         * callback does nothing once it is cleared.
         */
        private final WeakReference conversationRef;

        private final int requestCode;

        @Override
        public void a() {
            Conversation conversation = (Conversation)conversationRef.get();
            if (conversation == null) {
                return;
            }
            ActivityCompat.requestPermissions(conversation, callPermissions,
                    CallPhonePermissions.Permissions.REQUEST_CALL_PHONE);
        }

        @Override
        public void b() {
            Conversation conversation = (Conversation)conversationRef.get();
            if (conversation == null) {
                return;
            }
            // Passes the caller's request code, which is separate from the permission request
            // code.
            conversation.callPhone(requestCode);
        }

        @Override
        public void cancel() {
            Conversation conversation = (Conversation)conversationRef.get();
            if (conversation == null) {
                return;
            }
            conversation.onCallPhoneDenied();
        }

        private WeakPermissionCallback(Conversation conversation, int requestCode) {
            conversationRef = new WeakReference(conversation);
            this.requestCode = requestCode;
        }

    }

    static void callWithPermission(Conversation conversation, int requestCode) {
        if (c_2.d(conversation, callPermissions)) {
            conversation.callPhone(requestCode);
        } else {
            // Stored before prompting so that handlePermissionResult can complete the call after a
            // grant.
            pendingRequest = new CallPhonePermissions.WeakPermissionCallback(conversation, requestCode);
            if (c_2.f(conversation, callPermissions)) {
                conversation.showCallPhoneRationale(pendingRequest);
            } else {
                ActivityCompat.requestPermissions(conversation, callPermissions,
                        CallPhonePermissions.Permissions.REQUEST_CALL_PHONE);
            }
        }
    }

    static void handlePermissionResult(Conversation conversation, int requestCode,
                                       int[] grantResults) {
        // Results for other request codes are ignored and leave pendingRequest unchanged.
        if (requestCode == CallPhonePermissions.Permissions.REQUEST_CALL_PHONE) {
            if (c_2.a(conversation) < 23
                            && !c_2.d(conversation, callPermissions)) {
                conversation.onCallPhoneDenied();
                return;
            } else if (c_2.g(grantResults)) {
                if (pendingRequest != null) {
                    pendingRequest.b();
                }
            } else if (!c_2.f(conversation, callPermissions)) {
                conversation.onCallPhoneNeverAskAgain();
            } else {
                conversation.onCallPhoneDenied();
            }
            // Cleared so that a later result cannot replay this call.
            pendingRequest = null;
        }
    }

    private interface Permissions {
        int REQUEST_CALL_PHONE = 0;
    }
}
