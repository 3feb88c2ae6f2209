/*
 * Loads one device's details, shows them read-only, and lets the user edit the name, phones, user
 * name, the two flag checkboxes and the time zone before sending them back. onCreate works out the
 * device model, wires the views and buttons, puts the screen into view mode, and only then sends
 * the detail request with id 0. onResponse fills every view from that reply. The right button
 * first switches to edit mode, then sends the update with id 1, and the editing flag, shared by
 * that button and onResponse, switches back only when the server accepts the update.
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.anytracking.R;
import com.fw.gps.util.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import webapi.AppPrefs;
import webapi.ApiRequest;

/**
 * Shows one device's details from a GetDeviceDetail call and lets the user edit and send them back
 * through UpdateDevice. Both replies come back through onResponse on this activity.
 */
public class DeviceInfo extends Activity implements ApiRequest.ApiCallback {
    /**
     * True while the edit boxes, enabled checkboxes and spinner are shown. It becomes true on the
     * first press of the right button and false only after an update reply with state 2005, so a
     * failed update leaves the screen in edit mode.
     */
    private boolean editing;
    private Spinner timeZoneSpinner;
    private CheckBox lbsCheckBox, wifiCheckBox;
    /**
     * Stays 0 when no device list entry matches. 0 is neither of the two values that hide
     * modelLayout, so the layout then stays visible.
     */
    private int deviceModel;
    private RelativeLayout modelLayout;

    /**
     * Set only when the detail reply has a non-empty ymSIMUrl, which is also the only time the
     * link view is made visible. The link's click handler parses this value.
     */
    private String simUrl;

    /**
     * Spinner labels, one per id in windowsTimeZoneIds at the same position. Each label starts
     * with a parenthesised offset, and the code shows only the text between the first character
     * and the first ')', so "(UTC-05:00) Bogota, Lima, Quito" displays as "UTC-05:00" and "(UTC)
     * Casablanca" as "UTC".
     */
    private String[] timeZoneLabels = {
        "(UTC-12:00) International Date Line West",
        "(UTC-11:00) Coordinated Universal Time-11",
        "(UTC-10:00) Hawaii",
        "(UTC-09:00) Alaska",
        "(UTC-08:00) Baja California",
        "(UTC-08:00) Pacific Time (US & Canada)",
        "(UTC-07:00) Arizona",
        "(UTC-07:00) Chihuahua, La Paz, Mazatlan",
        "(UTC-07:00) Mountain Time (US & Canada)",
        "(UTC-06:00) Central America",
        "(UTC-06:00) Central Time (US & Canada)",
        "(UTC-06:00) Guadalajara, Mexico City, Monterrey",
        "(UTC-06:00) Saskatchewan",
        "(UTC-05:00) Bogota, Lima, Quito",
        "(UTC-05:00) Eastern Time (US & Canada)",
        "(UTC-05:00) Indiana (East)",
        "(UTC-04:30) Caracas",
        "(UTC-04:00) Asuncion",
        "(UTC-04:00) Atlantic Time (Canada)",
        "(UTC-04:00) Cuiaba",
        "(UTC-04:00) Georgetown, La Paz, Manaus, San Juan",
        "(UTC-04:00) Santiago",
        "(UTC-03:30) Newfoundland",
        "(UTC-03:00) Brasilia",
        "(UTC-03:00) Buenos Aires",
        "(UTC-03:00) Cayenne, Fortaleza",
        "(UTC-03:00) Greenland",
        "(UTC-03:00) Montevideo",
        "(UTC-03:00) Salvador",
        "(UTC-02:00) Coordinated Universal Time-02",
        "(UTC-02:00) Mid-Atlantic",
        "(UTC-01:00) Azores",
        "(UTC-01:00) Cape Verde Is.",
        "(UTC) Casablanca",
        "(UTC) Coordinated Universal Time",
        "(UTC) Dublin, Edinburgh, Lisbon, London",
        "(UTC) Monrovia, Reykjavik",
        "(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
        "(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague",
        "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris",
        "(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
        "(UTC+01:00) West Central Africa",
        "(UTC+01:00) Windhoek",
        "(UTC+02:00) Amman",
        "(UTC+02:00) Athens, Bucharest",
        "(UTC+02:00) Beirut",
        "(UTC+02:00) Cairo",
        "(UTC+02:00) Damascus",
        "(UTC+02:00) Harare, Pretoria",
        "(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius",
        "(UTC+02:00) Istanbul",
        "(UTC+02:00) Jerusalem",
        "(UTC+02:00) Nicosia",
        "(UTC+03:00) Baghdad",
        "(UTC+03:00) Kaliningrad, Minsk",
        "(UTC+03:00) Kuwait, Riyadh",
        "(UTC+03:00) Nairobi",
        "(UTC+03:30) Tehran",
        "(UTC+04:00) Abu Dhabi, Muscat",
        "(UTC+04:00) Baku",
        "(UTC+04:00) Moscow, St. Petersburg, Volgograd",
        "(UTC+04:00) Port Louis",
        "(UTC+04:00) Tbilisi",
        "(UTC+04:00) Yerevan",
        "(UTC+04:30) Kabul",
        "(UTC+05:00) Islamabad, Karachi",
        "(UTC+05:00) Tashkent",
        "(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
        "(UTC+05:30) Sri Jayawardenepura",
        "(UTC+05:45) Kathmandu",
        "(UTC+06:00) Astana",
        "(UTC+06:00) Dhaka",
        "(UTC+06:00) Ekaterinburg",
        "(UTC+06:30) Yangon (Rangoon)",
        "(UTC+07:00) Bangkok, Hanoi, Jakarta",
        "(UTC+07:00) Novosibirsk",
        "(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
        "(UTC+08:00) Krasnoyarsk",
        "(UTC+08:00) Kuala Lumpur, Singapore",
        "(UTC+08:00) Perth",
        "(UTC+08:00) Taipei",
        "(UTC+08:00) Ulaanbaatar",
        "(UTC+09:00) Irkutsk",
        "(UTC+09:00) Osaka, Sapporo, Tokyo",
        "(UTC+09:00) Seoul",
        "(UTC+09:30) Adelaide",
        "(UTC+09:30) Darwin",
        "(UTC+10:00) Brisbane",
        "(UTC+10:00) Canberra, Melbourne, Sydney",
        "(UTC+10:00) Guam, Port Moresby",
        "(UTC+10:00) Hobart",
        "(UTC+10:00) Yakutsk",
        "(UTC+11:00) Solomon Is., New Caledonia",
        "(UTC+11:00) Vladivostok",
        "(UTC+12:00) Auckland, Wellington",
        "(UTC+12:00) Coordinated Universal Time+12",
        "(UTC+12:00) Fiji",
        "(UTC+12:00) Magadan",
        "(UTC+12:00) Petropavlovsk-Kamchatsky - Old",
        "(UTC+13:00) Nuku'alofa",
        "(UTC+13:00) Samoa"};
    /**
     * Time zone ids, in the same order as timeZoneLabels. A spinner position is used directly as
     * an index into this array.
     */
    private String[] windowsTimeZoneIds = {
        "Dateline Standard Time",
        "UTC-11",
        "Hawaiian Standard Time",
        "Alaskan Standard Time",
        "Pacific Standard Time (Mexico)",
        "Pacific Standard Time",
        "US Mountain Standard Time",
        "Mountain Standard Time (Mexico)",
        "Mountain Standard Time",
        "Central America Standard Time",
        "Central Standard Time",
        "Central Standard Time (Mexico)",
        "Canada Central Standard Time",
        "SA Pacific Standard Time",
        "Eastern Standard Time",
        "US Eastern Standard Time",
        "Venezuela Standard Time",
        "Paraguay Standard Time",
        "Atlantic Standard Time",
        "Central Brazilian Standard Time",
        "SA Western Standard Time",
        "Pacific SA Standard Time",
        "Newfoundland Standard Time",
        "E. South America Standard Time",
        "Argentina Standard Time",
        "SA Eastern Standard Time",
        "Greenland Standard Time",
        "Montevideo Standard Time",
        "Bahia Standard Time",
        "UTC-02",
        "Mid-Atlantic Standard Time",
        "Azores Standard Time",
        "Cape Verde Standard Time",
        "Morocco Standard Time",
        "UTC",
        "GMT Standard Time",
        "Greenwich Standard Time",
        "W. Europe Standard Time",
        "Central Europe Standard Time",
        "Romance Standard Time",
        "Central European Standard Time",
        "W. Central Africa Standard Time",
        "Namibia Standard Time",
        "Jordan Standard Time",
        "GTB Standard Time",
        "Middle East Standard Time",
        "Egypt Standard Time",
        "Syria Standard Time",
        "South Africa Standard Time",
        "FLE Standard Time",
        "Turkey Standard Time",
        "Israel Standard Time",
        "E. Europe Standard Time",
        "Arabic Standard Time",
        "Kaliningrad Standard Time",
        "Arab Standard Time",
        "E. Africa Standard Time",
        "Iran Standard Time",
        "Arabian Standard Time",
        "Azerbaijan Standard Time",
        "Russian Standard Time",
        "Mauritius Standard Time",
        "Georgian Standard Time",
        "Caucasus Standard Time",
        "Afghanistan Standard Time",
        "Pakistan Standard Time",
        "West Asia Standard Time",
        "India Standard Time",
        "Sri Lanka Standard Time",
        "Nepal Standard Time",
        "Central Asia Standard Time",
        "Bangladesh Standard Time",
        "Ekaterinburg Standard Time",
        "Myanmar Standard Time",
        "SE Asia Standard Time",
        "N. Central Asia Standard Time",
        "China Standard Time",
        "North Asia Standard Time",
        "Singapore Standard Time",
        "W. Australia Standard Time",
        "Taipei Standard Time",
        "Ulaanbaatar Standard Time",
        "North Asia East Standard Time",
        "Tokyo Standard Time",
        "Korea Standard Time",
        "Cen. Australia Standard Time",
        "AUS Central Standard Time",
        "E. Australia Standard Time",
        "AUS Eastern Standard Time",
        "West Pacific Standard Time",
        "Tasmania Standard Time",
        "Yakutsk Standard Time",
        "Central Pacific Standard Time",
        "Vladivostok Standard Time",
        "New Zealand Standard Time",
        "UTC+12",
        "Fiji Standard Time",
        "Magadan Standard Time",
        "Kamchatka Standard Time",
        "Tonga Standard Time",
        "Samoa Standard Time",
    };
    /**
     * A fixed-size list view over windowsTimeZoneIds, built in onCreate. indexOf turns a server id
     * into a label index, and get turns a spinner position back into an id.
     */
    List<String> timeZoneIds;

    /**
     * Handles both requests. A request id of 0 is treated as the reply to the detail load; any
     * other id is treated as the reply to the update.
     */
    @Override
    public void onResponse(String requestName, int requestId, String response) {
        try {
            // A reply that is not valid JSON, or that lacks a key read with getInt or getString,
            // throws JSONException into the catch below. Any fields set before the failing read
            // keep their new values.
            JSONObject jsonResponse = new JSONObject(response);
            int state = jsonResponse.getInt("state");
            if (requestId == 0) {
                // The load reports success with state 0, while the update branch below looks for
                // state 2005.
                if (state == 0) {
                    //获取数据成功
                    ((TextView)findViewById(R.id.txtDeviceName)).setText(
                            jsonResponse.getString("name"));
                    ((TextView)findViewById(R.id.txtDeviceSN)).setText(
                            jsonResponse.getString("sn"));
                    ((TextView)findViewById(R.id.txtDeviceICCID)).setText(
                            jsonResponse.getString("iccid"));
                    ((TextView)findViewById(R.id.txtDeviceExpiration)).setText(
                            jsonResponse.getString("hireExpireTime"));
                    ((TextView)findViewById(R.id.txtDeviceType)).setText(
                            jsonResponse.getString("type"));
                    ((TextView)findViewById(R.id.txtDevicePhone)).setText(
                            jsonResponse.getString("phone"));
                    ((TextView)findViewById(R.id.txtUserName)).setText(
                            jsonResponse.getString("userName"));
                    ((TextView)findViewById(R.id.txtCellPhone)).setText(
                            jsonResponse.getString("cellPhone"));
                    // An empty zone, or one that is not in the list, shows as it came.
                    int zoneIndex = timeZoneIds.indexOf(jsonResponse.getString("timeZone"));
                    ((TextView)findViewById(R.id.txtTimeZone)).setText(zoneIndex < 0 ? jsonResponse.getString("timeZone") :
                            timeZoneLabels[zoneIndex]
                                .substring(1,
                                timeZoneLabels[zoneIndex].indexOf(")")
                                ));
                    ((EditText)findViewById(R.id.editDeviceName)).setText(
                            jsonResponse.getString("name"));
                    ((EditText)findViewById(R.id.editDevicePhone)).setText(
                            jsonResponse.getString("phone"));
                    ((EditText)findViewById(R.id.editUserName)).setText(
                            jsonResponse.getString("userName"));
                    ((EditText)findViewById(R.id.editCellPhone)).setText(
                            jsonResponse.getString("cellPhone"));

                    // Puts the spinner on the server's zone, so a save without touching it sends
                    // back the same zone. A zone not in the list leaves the spinner where it is.
                    if (zoneIndex >= 0) {
                        timeZoneSpinner.setSelection(zoneIndex);
                    }

                    // Only a value that parses to 1 checks the box. An empty value leaves the box
                    // as it was.
                    if (jsonResponse.getString("isLBS") != null &&
                        jsonResponse.getString("isLBS").length() > 0) {
                        lbsCheckBox.setChecked(Integer.parseInt(jsonResponse.getString("isLBS")) == 1);
                    }
                    // Follows the same rule as isLBS: "1" checks the box, any other number clears
                    // it, and empty leaves it unchanged.
                    if (jsonResponse.getString("isWifi") != null &&
                        jsonResponse.getString("isWifi").length() > 0) {
                        wifiCheckBox.setChecked(Integer.parseInt(jsonResponse.getString("isWifi")) == 1);
                    }

                    // has() is checked first, so a reply without this key skips the link instead
                    // of throwing.
                    if (jsonResponse.has("ymSIMUrl") && jsonResponse.getString("ymSIMUrl").length() > 0) {
                        this.simUrl = jsonResponse.getString("ymSIMUrl");
                        findViewById(R.id.deviceUrl).setVisibility(View.VISIBLE);
                    }

                } else {
                    // On a failed load the views keep their layout defaults, and the request is
                    // not retried.
                    Toast.makeText(this, R.string.unsuccessful_deviceinfo, Toast.LENGTH_LONG).show();
                }
            }
            else {
                //更新设备信息
                if (state == 2005) {
                    //修改成功
                    ((TextView)findViewById(R.id.txtDeviceName)).setText(
                            ((EditText)findViewById(R.id.editDeviceName)).getText().toString().trim());
                    ((TextView)findViewById(R.id.txtDevicePhone)).setText(
                            ((EditText)findViewById(R.id.editDevicePhone)).getText().toString().trim());
                    ((TextView)findViewById(R.id.txtUserName)).setText(
                            ((EditText)findViewById(R.id.editUserName)).getText().toString().trim());
                    ((TextView)findViewById(R.id.txtCellPhone)).setText(
                            ((EditText)findViewById(R.id.editCellPhone)).getText().toString().trim());
                    ((TextView)findViewById(R.id.txtTimeZone)).setText(
                            timeZoneSpinner.getSelectedItem().toString().trim()
                            .substring(1, timeZoneSpinner.getSelectedItem().toString().trim().indexOf(")")));

                    ((TextView)findViewById(R.id.txtDeviceName)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtDevicePhone)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtUserName)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtCellPhone)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtTimeZone)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.editDeviceName)).setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.editDevicePhone)).setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.editUserName)).setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.editCellPhone)).setVisibility(View.GONE);
                    // Returns to view mode, the same state onCreate sets up before the first load.
                    lbsCheckBox.setEnabled(false);
                    wifiCheckBox.setEnabled(false);
                    timeZoneSpinner.setVisibility(View.GONE);

                    // Only the spinner's id is saved, to AppPrefs. onCreate sends that saved value
                    // as TimeZones with the next detail request. The id is not among the
                    // UpdateDevice parameters.
                    AppPrefs.getInstance(this).setTimeZone(
                            timeZoneIds.get(timeZoneSpinner.getSelectedItemPosition()));

                    Toast.makeText(this, R.string.successful, Toast.LENGTH_LONG).show();
                    // Restores the edit icon that the button handler swapped for the confirm icon
                    // when edit mode began.
                    findViewById(R.id.rightButton).setBackgroundResource(R.drawable.title_edit_button_bg);

                    this.editing = false;
                } else {
                    // editing stays true, so the user's changes stay in the boxes and the next
                    // press sends them again.
                    Toast.makeText(this, R.string.unsuccessful, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            // A JSON failure only prints the trace. Nothing tells the user, and editing does not
            // change.
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen in a fixed order: window flags, layout, device model, id list, views and
     * listeners, view mode, and then the network request. The last step depends on every earlier
     * one being done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android needs window features requested before setContentView, so these two calls must
        // stay in this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.deviceinfo);

        // For user type 0 the model is looked up in the shared device list by the stored device
        // id. Any other type reads the model already stored in AppPrefs.
        if (AppPrefs.getInstance(this).getUserType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject device = Application.getDeviceList().getJSONObject(i);
                    // The first entry whose "id" equals the stored device id gives the model, and
                    // break stops the search there. An entry that throws JSONException is skipped
                    // by the empty catch, and the loop goes on to the next one.
                    if (AppPrefs.getInstance(this).getDeviceId() == device.getInt("id")) {
                        this.deviceModel = device.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        } else {
            this.deviceModel = AppPrefs.getInstance(this).getSelectedDeviceModel();
        }

        // Must run before the detail request below is sent, because onResponse uses this list.
        timeZoneIds = Arrays.asList(windowsTimeZoneIds);

        timeZoneSpinner = (Spinner)findViewById(R.id.timeZoneSpinner);
        // The adapter shows the full labels, so a spinner position equals the index into both
        // arrays. That is what lets the update branch call timeZoneIds.get on the selected
        // position.
        ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, timeZoneLabels);
        timeZoneSpinner.setAdapter(timeZoneAdapter);

        lbsCheckBox = (CheckBox)findViewById(R.id.airdirstplaceCheckBox);
        wifiCheckBox = (CheckBox)findViewById(R.id.airwifistateCheckBox);

        this.modelLayout = (RelativeLayout)findViewById(R.id.modelLayout);

        // Opens simUrl through ACTION_VIEW, letting the system choose the app. The view only
        // becomes visible after onResponse has stored a non-empty simUrl.
        findViewById(R.id.deviceUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(simUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        // Copies the trimmed text shown in the ICCID field to the clipboard and confirms it with a
        // toast.
        findViewById(R.id.Copysn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                cm.setText(((TextView)findViewById(R.id.txtDeviceICCID)).getText().toString().trim());
                Toast.makeText(DeviceInfo.this, R.string.copy_success, Toast.LENGTH_LONG).show();
            }
        });

        this.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Acts as a two-step toggle. While not editing, it swaps the text views for editors and
        // enables the checkboxes and spinner. While editing, it sends the update and leaves the
        // mode switch to onResponse.
        this.findViewById(R.id.rightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editing) {
                    ((TextView)findViewById(R.id.txtDeviceName)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.txtDevicePhone)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.txtUserName)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.txtCellPhone)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.txtTimeZone)).setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.editDeviceName)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.editDevicePhone)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.editUserName)).setVisibility(View.VISIBLE);
                    ((EditText)findViewById(R.id.editCellPhone)).setVisibility(View.VISIBLE);
                    lbsCheckBox.setEnabled(true);
                    wifiCheckBox.setEnabled(true);
                    timeZoneSpinner.setVisibility(View.VISIBLE);

                    // Set before any request exists, so the next press takes the send branch.
                    editing = true;
                    findViewById(R.id.rightButton).setBackgroundResource(
                            R.drawable.title_ok_button_bg);
                } else {
                    // Request code 1 sends the reply into the update branch of onResponse.
                    ApiRequest request = new ApiRequest(DeviceInfo.this, 1, getString(R.string.loading), "UpdateDevice");
                    // Sends the trimmed edit box values and encodes both checkboxes as "1" or "0",
                    // the same form the detail reply uses for isLBS and isWifi.
                    HashMap params = new HashMap();
                    params.put("DeviceID", AppPrefs.getInstance(DeviceInfo.this).getDeviceId());
                    params.put("DeviceName", ((EditText)findViewById(R.id.editDeviceName)).getText().toString().trim());
                    params.put("PhoneNumbe", ((EditText)findViewById(R.id.editDevicePhone)).getText().toString().trim());
                    params.put("CarUserName", ((EditText)findViewById(R.id.editUserName)).getText().toString().trim());
                    params.put("CellPhone", ((EditText)findViewById(R.id.editCellPhone)).getText().toString().trim());
                    params.put("IsLBS", lbsCheckBox.isChecked() ? "1" : "0");
                    params.put("IsWifi", wifiCheckBox.isChecked() ? "1" : "0");
                    // This activity is attached before execute, so the reply reaches onResponse
                    // with request id 1.
                    request.attach(DeviceInfo.this);
                    request.execute(params);
                }
            }
        });

        ((EditText)findViewById(R.id.editDeviceName)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.editDevicePhone)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.editUserName)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.editCellPhone)).setVisibility(View.GONE);
        // Puts the screen in view mode to match editing starting out false. The right button and a
        // successful update are the only other places that change these states.
        lbsCheckBox.setEnabled(false);
        wifiCheckBox.setEnabled(false);
        timeZoneSpinner.setVisibility(View.GONE);

        // Only model values 150 and 152 hide this layout. Every other value, including 0 from a
        // failed lookup, leaves it as the layout file defines it.
        if (this.deviceModel == 150 ||
            this.deviceModel == 152) {
            this.modelLayout.setVisibility(View.GONE);
        }

        // Request code 0 sends the reply into the load branch of onResponse. The request goes out
        // last, after every view and the id list are ready.
        ApiRequest request = new ApiRequest(
            this, 0, getString(R.string.loading),
            "GetDeviceDetail");
        HashMap params = new HashMap();
        params.put("DeviceID", AppPrefs.getInstance(this).getDeviceId());
        // Sends the time zone id saved in AppPrefs, which a successful update overwrites with the
        // spinner's choice.
        params.put("TimeZones", AppPrefs.getInstance(this).getTimeZone());
        request.attach(this);
        // The reply arrives later through onResponse with id 0. By then timeZoneIds, the spinner
        // and the checkboxes are already set, which that branch relies on.
        request.execute(params);
    }
}
