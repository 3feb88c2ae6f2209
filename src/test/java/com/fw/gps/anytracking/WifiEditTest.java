package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.anytracking.activity.WifiEdit;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

public class WifiEditTest extends TrackerTest {
    private WifiEdit open(Intent extras) {
        WifiEdit screen = Robolectric.buildActivity(WifiEdit.class, extras.setClass(app, WifiEdit.class)).setup().get();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "", -50, 2412),
                ShadowScanResult.newInstance("HomeNet", "66:77:88:99:aa:bb", "", -60, 2437)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void save(WifiEdit screen, String name) {
        ((EditText) screen.findViewById(R.id.name_edit)).setText(name);
        ((Spinner) screen.findViewById(R.id.wifi_spinner)).setSelection(1);
        screen.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void savesTheChosenNetworkAsANewFence() throws Exception {
        WifiEdit screen = open(new Intent());
        Spinner spinner = screen.findViewById(R.id.wifi_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("HomeNet", spinner.getAdapter().getItem(1));

        save(screen, "  Home ");
        waitFor(5, screen::isFinishing);
        assertEquals("Geofence saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("101|Home|66:77:88:99:aa:bb", data("fence.2"));
    }

    @Test
    public void anEditKeepsItsIdABlankNameSendsNothingAndCancelSetsZero() throws Exception {
        WifiEdit screen = open(new Intent().putExtra("New", false).putExtra("id", 1).putExtra("name", "Office"));
        save(screen, "Home");
        waitFor(5, screen::isFinishing);
        assertEquals("101|Home|66:77:88:99:aa:bb", data("fence.1"));
        assertEquals(null, data("fence.2"));

        screen = open(new Intent());
        save(screen, "   ");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests.size());

        // With no network found there is none to send.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
        screen = Robolectric.buildActivity(WifiEdit.class, new Intent(app, WifiEdit.class)).setup().get();
        ((EditText) screen.findViewById(R.id.name_edit)).setText("Home");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Please choose a Wi-Fi network", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests.size());

        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultCode());
    }
}
