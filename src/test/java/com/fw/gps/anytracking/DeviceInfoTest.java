package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.anytracking.activity.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeviceInfoTest extends TrackerTest {
    private static String text(DeviceInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private DeviceInfo load() throws Exception {
        ShadowToast.reset();
        DeviceInfo screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        waitFor(5, () -> !text(screen, R.id.txtDeviceSN).isEmpty() || ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void loadFillsEveryFieldAndShowsTheSimUrlWhenGiven() throws Exception {
        DeviceInfo screen = load();
        assertEquals("Car", text(screen, R.id.txtDeviceName));
        assertEquals("359710040000101", text(screen, R.id.txtDeviceSN));
        assertEquals("89860012345678901234", text(screen, R.id.txtDeviceICCID));
        assertEquals("2027-12-31", text(screen, R.id.txtDeviceExpiration));
        assertEquals("Vehicle tracker", text(screen, R.id.txtDeviceType));
        assertEquals("13800000101", text(screen, R.id.txtDevicePhone));
        assertEquals("Ann", text(screen, R.id.txtUserName));
        assertEquals("13900000001", text(screen, R.id.txtCellPhone));
        assertEquals("UTC+08:00", text(screen, R.id.txtTimeZone));
        assertEquals("Car", text(screen, R.id.editDeviceName));
        assertEquals("(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
                ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).getSelectedItem());
        assertTrue(((CheckBox) screen.findViewById(R.id.airdirstplaceCheckBox)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.airwifistateCheckBox)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceUrl).getVisibility());

        prefs().putInt("deviceId", 102).commit();
        assertEquals(View.GONE, load().findViewById(R.id.deviceUrl).getVisibility());
    }

    @Test
    public void aZoneNotInTheListStillFillsTheScreen() throws Exception {
        setData("device.101.timeZone", "");
        DeviceInfo screen = load();
        assertEquals("", text(screen, R.id.txtTimeZone));
        assertEquals("Car", text(screen, R.id.editDeviceName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceUrl).getVisibility());
    }

    @Test
    public void editSavesAndTheNextLoadSendsTheChosenZone() throws Exception {
        DeviceInfo screen = load();
        screen.findViewById(R.id.rightButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editDeviceName).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txtDeviceName).getVisibility());
        ((EditText) screen.findViewById(R.id.editDeviceName)).setText(" Car 2 ");
        ((EditText) screen.findViewById(R.id.editDevicePhone)).setText("13800000999");
        ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).setSelection(33);
        screen.findViewById(R.id.rightButton).performClick();
        waitFor(5, () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Car 2", text(screen, R.id.txtDeviceName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtDeviceName).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.editDeviceName).getVisibility());
        assertEquals("UTC", text(screen, R.id.txtTimeZone));
        assertEquals("Car 2", data("device.101.name"));
        assertEquals("13800000999", data("device.101.phone"));
        assertEquals("Morocco Standard Time", pref("timeZone"));

        screen = load();
        assertEquals("(UTC) Casablanca", ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).getSelectedItem());
        assertEquals("UTC", text(screen, R.id.txtTimeZone));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("TimeZones=Morocco+Standard+Time"));
    }

    @Test
    public void copiesTheIccidAndOpensTheSimUrl() throws Exception {
        DeviceInfo screen = load();
        screen.findViewById(R.id.Copysn).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("89860012345678901234", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.deviceUrl).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(data("device.101.ymSIMUrl"), view.getDataString());
    }

    @Test
    public void unknownDeviceToastsTheFailedLoadAndTheFailedSave() throws Exception {
        prefs().putInt("deviceId", 999).commit();
        DeviceInfo screen = load();
        assertEquals("Could not load the device details", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.rightButton).performClick();
        screen.findViewById(R.id.rightButton).performClick();
        waitFor(5, () -> "Saving failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editDeviceName).getVisibility());
    }
}
