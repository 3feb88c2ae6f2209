/*
 * Robolectric tests for Clock and ClockEdit working together on a clock string such as CLOCKS.
 * open starts Clock with that string and a screen type, and confirm presses the confirm button and
 * returns the "data" extra that Clock sets as its result. The tests check how each slot is parsed
 * and shown, and the extra config field for device logins with model 221. They also check that
 * type 2 opens ClockEdit from a toggle instead of flipping it, and that a slot saved in ClockEdit
 * comes back into Clock through a simulated activity result.
 */
package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.gps.anytracking.activity.Clock;
import com.fw.gps.anytracking.activity.ClockEdit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClockTest extends TrackerTest {
    /**
     * Slots are comma-separated, each as time-enable-type, and type 3 adds a seven-character week
     * mask starting on Sunday: once at 08:30 on, every day at 12:00 off, and Monday to Friday at
     * 18:00 on.
     */
    private static final String CLOCKS = "08:30-1-1,12:00-0-2,18:00-1-3-0111110";

    private Clock open(String clocks, int type) {
        Intent intent = new Intent(app, Clock.class).putExtra("clock", clocks).putExtra("type", type);
        return Robolectric.buildActivity(Clock.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String confirm(Clock clock) {
        clock.findViewById(R.id.confirm_button).performClick();
        return shadowOf(clock).getResultIntent().getStringExtra("data");
    }

    @Test
    public void parsesShowsTogglesAndHandsBackTheSlots() {
        Clock clock = open(CLOCKS, 1);
        assertEquals("08:30", text(clock, R.id.time_1));
        assertEquals("Once", text(clock, R.id.week_1));
        assertEquals("Every day", text(clock, R.id.week_2));
        assertEquals("Week: Mon Tue Wed Thu Fri ", text(clock, R.id.week_3));
        assertEquals("Alarm clock", text(clock, R.id.namew));
        assertTrue(((ToggleButton) clock.findViewById(R.id.toggle_1)).isChecked());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.on_1).getVisibility());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.off_2).getVisibility());

        // Toggling slot 2 changes only its enable field, from 0 to 1, in the string that confirm
        // returns.
        clock.findViewById(R.id.toggle_2).performClick();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.on_2).getVisibility());
        assertEquals("08:30-1-1,12:00-1-2,18:00-1-3-0111110", confirm(clock));
        assertEquals(Activity.RESULT_OK, shadowOf(clock).getResultCode());
    }

    @Test
    public void deviceLoginModelsCarryTheirConfigAndType2OpensTheEditorFromTheToggle() {
        // userType 1 is a device login, so the model comes from the deviceModel preference; with
        // model 221 each slot carries an extra config field.
        prefs().putInt("userType", 1).putInt("deviceModel", 221).commit();
        // Each slot gains a last field (5, 6, 7), and Clock hands the string back unchanged.
        String clocks = "08:30-1-1-5,12:00-0-2-6,18:00-1-3-0111110-7";
        Clock clock = open(clocks, 1);
        assertEquals("Heart rate time", text(clock, R.id.namew));
        assertEquals(clocks, confirm(clock));

        clock = open(clocks, 2);
        // For this model, type 2 hides the confirm button.
        assertEquals(View.GONE, clock.findViewById(R.id.confirm_button).getVisibility());
        ToggleButton toggle = clock.findViewById(R.id.toggle_2);
        long now = SystemClock.uptimeMillis();
        // Only a touch-down is sent; the toggle stays off and Clock opens ClockEdit in response.
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(toggle.isChecked());
        Intent edit = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(ClockEdit.class.getName(), edit.getComponent().getClassName());
        // Slot 2's config field, 6, goes to ClockEdit as "confing_lain".
        assertEquals("6", edit.getStringExtra("confing_lain"));

        // Login type 0 takes the model from the device list: model 0 here, so type 2 keeps confirm.
        prefs().putInt("userType", 0).commit();
        assertEquals(View.VISIBLE, open(CLOCKS, 2).findViewById(R.id.confirm_button).getVisibility());
    }

    @Test
    public void aSlotEditedInClockEditComesBack() {
        Clock clock = open(CLOCKS, 1);
        // Tapping a slot's time opens ClockEdit with that slot's fields as extras.
        clock.findViewById(R.id.time_3).performClick();
        Intent edit = shadowOf(clock).getNextStartedActivityForResult().intent;
        ClockEdit editor = Robolectric.buildActivity(ClockEdit.class, edit).setup().get();
        TimePicker picker = editor.findViewById(R.id.time_picker);
        assertEquals(18, (int) picker.getCurrentHour());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.week_layout).getVisibility());
        assertTrue(((CheckBox) editor.findViewById(R.id.week_mon)).isChecked());

        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        // Clicking all seven boxes inverts the mask 0111110 to 1000001, which leaves Sunday and
        // Saturday.
        for (int day : new int[] {R.id.week_sun, R.id.week_mon, R.id.week_tue, R.id.week_wed, R.id.week_thu,
                R.id.week_fri, R.id.week_sat}) {
            editor.findViewById(day).performClick();
        }
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());

        // Delivers ClockEdit's result to Clock as if the editor had returned, with the original
        // intent as the request.
        shadowOf(clock).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("07:05", text(clock, R.id.time_3));
        assertEquals("Week: Sun Sat", text(clock, R.id.week_3));
        // Only slot 3 changed, to 07:05 with the inverted mask.
        assertEquals("08:30-1-1,12:00-0-2,07:05-1-3-1000001", confirm(clock));
    }
}
