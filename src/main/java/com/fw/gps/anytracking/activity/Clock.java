/*
 * Shows and edits three device clock slots, each with a time, an on/off switch, a repeat type, a
 * weekday mask and, for some models, extra config, alarm and path fields. onCreate first finds the
 * device model, then binds the views, and finally calls loadClocks, which parses the "clock" extra
 * into the parallel per-slot arrays. Tapping a slot's time opens ClockEdit for that slot, and
 * onActivityResult copies the edited values back. The confirm button calls returnResult, which
 * joins the slots into one comma-separated string and returns it as the "data" result. The device
 * model decides which fields are read and written.
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.gps.anytracking.R;
import com.fw.gps.util.Application;

import org.json.JSONException;
import org.json.JSONObject;

import webapi.AppPrefs;

/**
 * 闹钟设置
 */
public class Clock extends Activity implements View.OnClickListener {

    private Button confirm_button;
    /**
     * Each view and state array has three entries: index i is slot i+1 in the layout and is also
     * the request code used for ClockEdit.
     */
    private TextView[] time_texts = new TextView[3];
    private TextView[] week_texts = new TextView[3];
    private ToggleButton[] toggleBtns = new ToggleButton[3];
    private TextView[] on_texts = new TextView[3];
    private TextView[] off_texts = new TextView[3];

    /**
     * Per-slot defaults stay in place for any slot the "clock" extra leaves empty or omits.
     */
    private String[] clock_times = new String[]{"00:00", "00:00", "00:00"};
    /**
     * refreshViews labels "1" as once, "2" with the week-type string and "3" with the weekday
     * list; any other value leaves the label unchanged.
     */
    private String[] clock_type = new String[]{"1", "2", "3"};
    /**
     * Seven characters, one per day starting with Sunday; '1' marks the day as selected.
     */
    private String[] clock_week = new String[]{"0000000", "0000000", "0000000"};
    private String[] clock_alarm = new String[]{"", "", ""};
    /**
     * Must hold an integer string, because refreshViews parses it with Integer.parseInt.
     */
    private String[] clock_enable = new String[]{"0", "0", "0"};
    private String[] clock_path = new String[]{"", "", ""};
    /**
     * Read and written only for models 221, 222 and 223; passed to the editor as "confing_lain".
     */
    private String[] clock_configs = new String[]{"1", "1", "1"};
    /**
     * Resolved in onCreate before loadClocks runs, because parsing, the title and setType all
     * depend on it.
     */
    private int model;
    private int setType = 0;// 0：普通，1：点击开关进入编辑页且隐藏保存按钮

    /**
     * Each segment is "time-enable-position". The position is the fixed slot number 1, 2 or 3, not
     * clock_type. Only the third segment adds the week mask, and models 221-223 append the config
     * as the last field. For example, with slot 1 at 08:00 enabled, the other slots at their
     * defaults and any other model, the result is "08:00-1-1,00:00-0-2,00:00-0-3-0000000".
     */
    private void returnResult() {
        String clocks = "";
        String clock_seg_1;
        String clock_seg_2;
        String clock_seg_3;

        if (model == 221 || model == 222 || model == 223) {

            clock_seg_1 = clock_times[0] + "-" + clock_enable[0] + "-1-"
                    + clock_configs[0];
            clock_seg_2 = clock_times[1] + "-" + clock_enable[1] + "-2-"
                    + clock_configs[1];

            clock_seg_3 = clock_times[2] + "-" + clock_enable[2] + "-3-"
                    + clock_week[2] + "-" + clock_configs[2];
        } else {

            clock_seg_1 = clock_times[0] + "-" + clock_enable[0] + "-1";
            clock_seg_2 = clock_times[1] + "-" + clock_enable[1] + "-2";

            clock_seg_3 = clock_times[2] + "-" + clock_enable[2] + "-3-"
                    + clock_week[2];
        }

        // An empty time still writes the comma, so later slots keep their positions when the
        // string is split.
        if (!TextUtils.isEmpty(clock_times[0])) {
            clocks += clock_seg_1 + ",";
        } else {
            clocks += ",";
        }

        if (!TextUtils.isEmpty(clock_times[1])) {
            clocks += clock_seg_2 + ",";
        } else {
            clocks += ",";
        }

        // The last segment gets no trailing comma; if its time is empty, the string ends with the
        // second comma.
        if (!TextUtils.isEmpty(clock_times[2])) {
            clocks += clock_seg_3;
        }

        Intent intent = new Intent();
        intent.putExtra("data", clocks);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fields are split on '-': time, enable and type, then type-specific fields. Models 221-223
     * read the config at index 4 for type 3 and index 3 otherwise. Other models read the alarm at
     * 5 and the path at 6 for type 3, or at 4 and 5 otherwise. An item with too few fields throws;
     * the catch then stops all parsing and skips refreshViews.
     */
    private void loadClocks() {
        try {
            String clocks = getIntent().getStringExtra("clock");

            // A missing or empty extra, or "0", keeps every default and skips refreshViews, so the
            // views keep their layout text.
            if (TextUtils.isEmpty(clocks) || "0".equals(clocks)) {
                return;
            }

            String[] clock_items = clocks.split(",");

            // Items beyond the third are ignored, and an empty item leaves its slot at the
            // defaults.
            for (int i = 0; i < clock_items.length && i < 3; i++) {
                if (TextUtils.isEmpty(clock_items[i])) {
                    continue;
                }

                String[] clock = clock_items[i].split("-");

                clock_times[i] = clock[0];
                clock_enable[i] = clock[1];
                clock_type[i] = clock[2];

                // For type 3 the week mask at index 3 is required; without it the index access
                // throws.
                if (clock_type[i].equals("3")) {
                    if (model == 221 || model == 222 || model == 223) {
                        clock_week[i] = clock[3];

                        if (clock.length > 4) {
                            String indexes = clock[4];

                            if (indexes != null) {
                                clock_configs[i] = indexes;
                            }
                        }
                    } else {
                        clock_week[i] = clock[3];

                        if (clock.length > 5) {
                            String alarm = clock[5];

                            if (alarm != null) {
                                clock_alarm[i] = alarm;
                            }
                        }

                        if (clock.length > 6) {
                            String path = clock[6];

                            if (path != null) {
                                clock_path[i] = path;
                            }
                        }
                    }
                } else {
                    if (model == 221 || model == 222 || model == 223) {
                        if (clock.length > 3) {
                            String indexes = clock[3];

                            if (indexes != null) {
                                clock_configs[i] = indexes;
                            }
                        }
                    } else {
                        if (clock.length > 4) {
                            String alarm = clock[4];

                            if (alarm != null) {
                                clock_alarm[i] = alarm;
                            }
                        }

                        if (clock.length > 5) {
                            String path = clock[5];

                            if (path != null) {
                                clock_path[i] = path;
                            }
                        }
                    }
                }
            }

            // Also runs the toggle listeners through setChecked, so the on/off labels match the
            // loaded enable flags.
            refreshViews();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The checked state is the single place that sets clock_enable and switches which of the
     * on/off labels shows.
     */
    private void bindToggle(final int index) {
        toggleBtns[index]
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            on_texts[index].setVisibility(View.VISIBLE);
                            off_texts[index].setVisibility(View.INVISIBLE);
                            clock_enable[index] = "1";
                        } else {
                            on_texts[index].setVisibility(View.INVISIBLE);
                            off_texts[index].setVisibility(View.VISIBLE);
                            clock_enable[index] = "0";
                        }
                    }
                });
        // The touch listener returns true for every event, so in this mode the toggle never flips
        // by touch. A press instead opens the editor for the slot, just as tapping its time text
        // would.
        if (setType == 1) {// 点击开关时打开编辑页
            toggleBtns[index].setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onClick(time_texts[index]);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Starts from the title string and appends the name of each day whose mask character is '1'.
     * For example, "1000001" gives the title, then Sunday and a space, then Saturday. A null mask
     * or one whose length is not 7 shows only the title.
     */
    private void setWeekText(TextView textView, String week) {
        StringBuilder builder = new StringBuilder(
                getResources().getString(R.string.tracking_week_title));

        if (week != null && week.length() == 7) {
            if (week.charAt(0) == '1') {
                builder.append(getResources().getString(R.string.weekday_sun))
                        .append(" ");
            }
            if (week.charAt(1) == '1') {
                builder.append(getResources().getString(R.string.weekday_mon))
                        .append(" ");
            }
            if (week.charAt(2) == '1') {
                builder.append(getResources().getString(R.string.weekday_tue))
                        .append(" ");
            }
            if (week.charAt(3) == '1') {
                builder.append(getResources().getString(R.string.weekday_wed))
                        .append(" ");
            }
            if (week.charAt(4) == '1') {
                builder.append(getResources().getString(R.string.weekday_thu))
                        .append(" ");
            }
            if (week.charAt(5) == '1') {
                builder.append(getResources().getString(R.string.weekday_fri))
                        .append(" ");
            }
            if (week.charAt(6) == '1') {
                builder.append(getResources().getString(R.string.weekday_sat));
            }
        }

        textView.setText(builder.toString());
    }

    /**
     * Pushes every slot's state into its views. clock_type must not be null, and clock_enable must
     * parse as an integer, or this throws.
     */
    private void refreshViews() {
        for (int i = 0; i < 3; i++) {
            time_texts[i].setText(clock_times[i]);
            toggleBtns[i].setChecked(Integer.parseInt(clock_enable[i]) == 1);

            if (clock_type[i].equals("3")) {
                setWeekText(week_texts[i], clock_week[i]);
            } else if (clock_type[i].equals("2")) {
                week_texts[i]
                        .setText(R.string.tracking_clock_type_week);
            } else if (clock_type[i].equals("1")) {
                week_texts[i]
                        .setText(R.string.tracking_clock_type_once);
            }
        }
    }

    /**
     * On a press, it hides the soft keyboard when the focused view is an EditText and the touch
     * lands outside it, then lets the normal dispatch run. Other actions go to the window and fall
     * back to onTouchEvent, as the framework's default does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isTouchOutside(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // v is not null here, because isTouchOutside returns true only for a non-null
                // EditText.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            return super.dispatchTouchEvent(ev);
        }

        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }

        return onTouchEvent(ev);
    }

    /**
     * Compares the event coordinates with the view's bounds from getLocationInWindow. The
     * inequalities are strict, so a point on an edge counts as outside. For a view at left 10 with
     * width 100, x = 10 is outside and x = 50 is inside. Any view that is not an EditText, or
     * null, yields false.
     */
    public boolean isTouchOutside(View v, MotionEvent ev) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};

            v.getLocationInWindow(leftTop);

            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            if ((ev.getX() > left) && (ev.getX() < right)
                    && (ev.getY() > top) && (ev.getY() < bottom)) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is the 0-based slot index passed to startActivityForResult in onClick. The
        // path is not read back, and the config is read back only for models 221-223.
        if (resultCode == RESULT_OK) {
            clock_type[requestCode] = intent.getStringExtra("type");
            clock_times[requestCode] = intent.getStringExtra("time");
            clock_week[requestCode] = intent.getStringExtra("week");
            clock_alarm[requestCode] = intent.getStringExtra("alert");
            clock_enable[requestCode] = intent.getStringExtra("enable");

            if (model == 221 || model == 222 || model == 223) {
                clock_configs[requestCode] = intent.getStringExtra("indexes");
            }
        }

        // Runs on cancel too. A result that lacks "enable" or "type" leaves null in the arrays,
        // and this refresh then throws.
        refreshViews();
    }

    @Override
    public void onClick(View view) {
        // The return button closes without setting a result, so the caller gets no "data".
        int id = view.getId();

        switch (id) {
            case R.id.return_button:
                finish();
                break;

            case R.id.confirm_button:
                returnResult();
                break;

            case R.id.time_1:
                // "index" is 1-based while the request code is 0-based. "Type" forwards this
                // activity's own "type" extra, which defaults to 1.
                Intent intent = new Intent(this, ClockEdit.class);

                intent.putExtra("index", 1);
                intent.putExtra("type", clock_type[0]);
                intent.putExtra("time", clock_times[0]);
                intent.putExtra("week", clock_week[0]);
                intent.putExtra("alert", clock_alarm[0]);
                intent.putExtra("enable", clock_enable[0]);
                intent.putExtra("path", clock_path[0]);
                intent.putExtra("confing_lain", clock_configs[0]);
                intent.putExtra("setType", setType);
                intent.putExtra("Type", getIntent().getIntExtra("type", 1));

                startActivityForResult(intent, 0);
                break;

            case R.id.time_2:
                intent = new Intent(this, ClockEdit.class);

                intent.putExtra("index", 2);
                intent.putExtra("type", clock_type[1]);
                intent.putExtra("time", clock_times[1]);
                intent.putExtra("week", clock_week[1]);
                intent.putExtra("alert", clock_alarm[1]);
                intent.putExtra("enable", clock_enable[1]);
                intent.putExtra("path", clock_path[1]);
                intent.putExtra("confing_lain", clock_configs[1]);
                intent.putExtra("setType", setType);
                intent.putExtra("Type", getIntent().getIntExtra("type", 1));

                startActivityForResult(intent, 1);
                break;

            case R.id.time_3:
                intent = new Intent(this, ClockEdit.class);

                intent.putExtra("index", 3);
                intent.putExtra("type", clock_type[2]);
                intent.putExtra("time", clock_times[2]);
                intent.putExtra("week", clock_week[2]);
                intent.putExtra("alert", clock_alarm[2]);
                intent.putExtra("enable", clock_enable[2]);
                intent.putExtra("path", clock_path[2]);
                intent.putExtra("confing_lain", clock_configs[2]);
                intent.putExtra("setType", setType);
                intent.putExtra("Type", getIntent().getIntExtra("type", 1));

                startActivityForResult(intent, 2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clock);
        // For user type 0, it scans the device list for the entry whose id equals the stored
        // device id. If none matches, model stays 0. Other user types take the stored selected
        // model.
        if(AppPrefs.getInstance(this).getUserType()==0){
            for (int j = 0; j < Application.getDeviceList().length(); j++) {
                try {
                    JSONObject item = Application.getDeviceList().getJSONObject(j);

                    if (AppPrefs.getInstance(this).getDeviceId() == item.getInt("id")) {
                        model = item.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            model = AppPrefs.getInstance(this).getSelectedDeviceModel();
        }


        TextView lblname = (TextView) findViewById(R.id.namew);

        // When the "type" extra is 2, the screen shows the interval title, and the listed models
        // switch to setType 1. This must happen before bindToggle and the confirm-button check
        // below.
        if (getIntent().getIntExtra("type", 1) == 2) {
            lblname.setText(R.string.tracking_time_interval);
            if (model == 204 || model == 213
                    || model == 214 || model == 216
                    || model == 234 || model == 217
                    || model == 233 || model == 240
                    || model == 220 || model == 236 || model == 239 || model == 244
                    || model == 221 || model == 222 || model == 223|| model== 224 || model== 226 || model== 237) {
                setType = 1;
            }

        } else
            lblname.setText(R.string.menu_clock);
        // Models 221-223 override the title, whatever the "type" extra is.
        if (model == 221 || model == 222 || model == 223) {
            lblname.setText(R.string.hearttime);
        }
        confirm_button = (Button) findViewById(R.id.confirm_button);

        time_texts[0] = (TextView) findViewById(R.id.time_1);
        time_texts[1] = (TextView) findViewById(R.id.time_2);
        time_texts[2] = (TextView) findViewById(R.id.time_3);

        on_texts[0] = (TextView) findViewById(R.id.on_1);
        off_texts[0] = (TextView) findViewById(R.id.off_1);

        on_texts[1] = (TextView) findViewById(R.id.on_2);
        off_texts[1] = (TextView) findViewById(R.id.off_2);

        on_texts[2] = (TextView) findViewById(R.id.on_3);
        off_texts[2] = (TextView) findViewById(R.id.off_3);

        week_texts[0] = (TextView) findViewById(R.id.week_1);
        week_texts[1] = (TextView) findViewById(R.id.week_2);
        week_texts[2] = (TextView) findViewById(R.id.week_3);

        toggleBtns[0] = (ToggleButton) findViewById(R.id.toggle_1);
        toggleBtns[1] = (ToggleButton) findViewById(R.id.toggle_2);
        toggleBtns[2] = (ToggleButton) findViewById(R.id.toggle_3);

        // Bound only after every view array is filled, because the listeners reach into the on/off
        // labels and the time texts.
        bindToggle(0);
        bindToggle(1);
        bindToggle(2);


        findViewById(R.id.return_button).setOnClickListener(this);
        confirm_button.setOnClickListener(this);
        time_texts[0].setOnClickListener(this);
        time_texts[1].setOnClickListener(this);
        time_texts[2].setOnClickListener(this);
        // With setType 1 there is no save button, so returnResult cannot be reached.
        if (setType == 1) {//去掉保存按钮
            confirm_button.setVisibility(View.GONE);
        }

        // Runs last, because refreshViews needs the views found and the toggle listeners attached
        // so that the labels update.
        loadClocks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
