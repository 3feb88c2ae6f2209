/*
 * Robolectric tests for the Conversation permission flow, which do not use the TrackerTest server.
 * open starts the screen with a fixed number and presses call, and called scans the started
 * activities for an ACTION_CALL and returns its tel: URI. answer feeds a system reply to the last
 * permission request, and rationale sets whether the package manager says a rationale should be
 * shown. The tests cover an immediate call with the permission, a call after a later grant, the
 * two denial toasts, and both buttons of the rationale dialog.
 */
package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fw.gps.anytracking.activity.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private static final String[] CALL = {Manifest.permission.CALL_PHONE};

    private Conversation open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Conversation.class).putExtra("phone", "13800000101");
        Conversation screen = Robolectric.buildActivity(Conversation.class, intent).setup().get();
        screen.findViewById(R.id.call_button).performClick();
        return screen;
    }

    /** The call that the screen started, skipping the permission request's own activity; null if none. */
    private static String called(Conversation screen) {
        Intent started;
        // The permission request also shows up as a started activity, so the loop skips anything
        // that is not a call.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                return started.getDataString();
            }
        }
        return null;
    }

    private static void answer(Conversation screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Delivers the answer through onRequestPermissionsResult, using the request code the
        // screen recorded.
        screen.onRequestPermissionsResult(request.requestCode, CALL, new int[] {result});
    }

    private static void rationale(boolean wanted) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(CALL[0], wanted);
    }

    @Test
    public void callsAtOnceWithThePermissionAndAfterAGrant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL);
        assertEquals("tel:13800000101", called(open()));

        // While the permission is denied no call starts; granting it and then answering GRANTED
        // places the call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CALL);
        Conversation screen = open();
        assertNull(called(screen));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals("tel:13800000101", called(screen));
    }

    @Test
    public void denialsAndTheRationaleDialogEachAnswerInTheirOwnWay() {
        Conversation screen = open();
        // A rationale of true after a denial gives the plain denied toast; false gives the
        // never-ask-again toast that points to the settings.
        rationale(true);
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("Phone permission denied; the call was not placed", ShadowToast.getTextOfLatestToast());

        rationale(false);
        screen = open();
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("Phone permission is off; allow it in the app settings to call", ShadowToast.getTextOfLatestToast());

        rationale(true);
        screen = open();
        // When a rationale is wanted the dialog comes first, and no permission is requested until
        // OK is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so that the request made after OK is recorded before
        // answer reads it.
        shadowOf(Looper.getMainLooper()).idle();
        answer(screen, PackageManager.PERMISSION_DENIED);

        // Reset so that the toast checked below can only come from the Cancel press.
        ShadowToast.reset();
        screen = open();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel requests nothing and ends in the denied toast.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals("Phone permission denied; the call was not placed", ShadowToast.getTextOfLatestToast());
    }
}
