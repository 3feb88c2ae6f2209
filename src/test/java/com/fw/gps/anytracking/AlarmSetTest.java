/*
 * Robolectric tests for AlarmSet, using the fake server and preferences from TrackerTest. Ticking
 * the master box should send the alarm settings, store them on the server as warnStr and locally
 * as alarmEnabled and warnCode, and unlock the option boxes. Unticking it should clear and disable
 * the options. An unknown user id should show the server error toast and leave the preference
 * unset.
 */
package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fw.gps.anytracking.activity.AlarmSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AlarmSetTest extends TrackerTest {
    private AlarmSet open() {
        // setup() runs create, start and resume, so the boxes already show the saved preferences.
        return Robolectric.buildActivity(AlarmSet.class).setup().get();
    }

    @Test
    public void tickingTheMasterSendsAndSavesTheSettings() throws Exception {
        AlarmSet screen = open();
        CheckBox master = screen.findViewById(R.id.alarm_enable_check);
        CheckBox first = screen.findViewById(R.id.alarm_first_option_check);
        assertFalse(master.isChecked());
        assertFalse(first.isEnabled());

        master.performClick();
        // The save finishes off the main thread, so waitFor polls for the saved toast before the
        // test checks what was stored.
        waitFor(5, () -> "Alarm settings saved".equals(ShadowToast.getTextOfLatestToast()));
        // The leading 1 follows the ticked master box, and the next two zeros follow the unticked
        // options.
        assertEquals("1-0-0-1-1-1-1-1-1-1-1-1-1", data("user.1.warnStr"));
        assertEquals("true", pref("alarmEnabled"));
        assertEquals("0000", pref("warnCode"));
        assertTrue(first.isEnabled());
    }

    @Test
    public void savedStatesShowAndUntickingTheMasterClearsTheOptions() throws Exception {
        // commit writes synchronously, so the values are saved before the screen reads them.
        prefs().putBoolean("alarmEnabled", true).putBoolean("firstOptionEnabled", true).commit();
        AlarmSet screen = open();
        CheckBox master = screen.findViewById(R.id.alarm_enable_check);
        CheckBox first = screen.findViewById(R.id.alarm_first_option_check);
        CheckBox second = screen.findViewById(R.id.alarm_second_option_check);
        assertTrue(master.isChecked() && first.isChecked() && first.isEnabled());
        assertFalse(second.isChecked());

        master.performClick();
        // Unticking the master box clears and disables both options at once, before any server
        // answer.
        assertFalse(first.isChecked() || first.isEnabled() || second.isEnabled());
        waitFor(5, () -> "false".equals(pref("alarmEnabled")));
        assertEquals("0-0-0-1-1-1-1-1-1-1-1-1-1", data("user.1.warnStr"));
    }

    @Test
    public void unknownAccountToastsTheServerErrorAndSavesNothing() throws Exception {
        prefs().putInt("userId", 99).commit();
        open().<CheckBox>findViewById(R.id.alarm_enable_check).performClick();
        waitFor(5, () -> "Server error, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The string "null" means the alarmEnabled key was never written after the failed call.
        assertEquals("null", pref("alarmEnabled"));
    }
}
