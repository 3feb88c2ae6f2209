/*
 * Edits one clock slot that Clock sends over as string extras and returns the edited slot in a
 * RESULT_OK intent. onCreate fills the time picker from "HH:mm", the toggle from "enable" ("1"
 * means on) and the seven weekday boxes from the "week" mask, and shows those boxes only for type
 * "3". onClick builds a result only for the save button, but either button finishes the screen.
 * The "alert" and "confing_lain" extras pass through unchanged, the latter under the key
 * "indexes".
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.gps.anytracking.R;

import java.util.Locale;

/**
 * Edits one slot of Clock: its time, on/off and, for type "3", the week mask (seven '0'/'1'
 * characters, Sunday first). Save hands the slot back to Clock.onActivityResult.
 */
public class ClockEdit extends Activity implements View.OnClickListener {
    /**
     * Index i here matches character i of the week mask, so this Sunday-to-Saturday order must
     * stay in step with how Clock reads and writes the mask.
     */
    private static final int[] WEEK_IDS = {R.id.week_sun, R.id.week_mon, R.id.week_tue,
            R.id.week_wed, R.id.week_thu, R.id.week_fri, R.id.week_sat};

    private TimePicker timePicker;
    private ToggleButton enableToggle;
    private CheckBox[] weekChecks = new CheckBox[7];
    private String type;
    private String week;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clock_edit);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        week = intent.getStringExtra("week");

        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        String time = intent.getStringExtra("time");
        // A missing or colon-less time leaves the picker at its own default; "07:05" sets hour 7
        // and minute 5.
        if (time != null && time.contains(":")) {
            String[] parts = time.split(":");
            timePicker.setCurrentHour(Integer.parseInt(parts[0]));
            timePicker.setCurrentMinute(Integer.parseInt(parts[1]));
        }

        enableToggle = (ToggleButton) findViewById(R.id.enable_toggle);
        enableToggle.setChecked("1".equals(intent.getStringExtra("enable")));

        for (int i = 0; i < 7; i++) {
            weekChecks[i] = (CheckBox) findViewById(WEEK_IDS[i]);
            // A mask that is null or not exactly seven characters leaves every box unchecked;
            // "0111110" ticks Monday to Friday.
            weekChecks[i].setChecked(week != null && week.length() == 7 && week.charAt(i) == '1');
        }
        // Only a week-mask slot shows the weekdays.
        if ("3".equals(type)) {
            findViewById(R.id.week_layout).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.return_button).setOnClickListener(this);
        findViewById(R.id.save_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_button) {
            // Only type "3" rebuilds the mask from the boxes; any other type returns the week it
            // was given, which may be null.
            if ("3".equals(type)) {
                StringBuilder mask = new StringBuilder();
                for (CheckBox check : weekChecks) {
                    mask.append(check.isChecked() ? '1' : '0');
                }
                week = mask.toString();
            }
            Intent data = new Intent();
            data.putExtra("type", type);
            // Zero-padded, with Locale.US so the digits stay ASCII: hour 7 and minute 5 give
            // "07:05".
            data.putExtra("time", String.format(Locale.US, "%02d:%02d",
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
            data.putExtra("week", week);
            data.putExtra("alert", getIntent().getStringExtra("alert"));
            data.putExtra("enable", enableToggle.isChecked() ? "1" : "0");
            // The incoming "confing_lain" value goes back under a different key, "indexes".
            data.putExtra("indexes", getIntent().getStringExtra("confing_lain"));
            setResult(RESULT_OK, data);
        }
        // The return button also reaches this line, but setResult is skipped, so the caller gets
        // the default cancelled result.
        finish();
    }
}
