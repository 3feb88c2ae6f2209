/*
 * Lets the user name a WiFi geofence, choose one nearby network from a live scan, and save both
 * through the SaveWifiGeofence request. onCreate fills the form from the launching intent,
 * registers a receiver for scan results and starts a scan. Each scan broadcast then refreshes the
 * spinner's list of SSIDs. Save sends the device id, the name, the chosen network's BSSID and the
 * fence id, and the reply decides whether the screen closes with result 1. Cancel closes with
 * result 0, and onDestroy unregisters the receiver.
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.anytracking.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import webapi.ApiRequest;
import webapi.AppPrefs;

public class WifiEdit extends Activity implements ApiRequest.ApiCallback {
    private Button cancelButton, saveButton;
    private EditText nameEdit;
    private int geofenceId;
    private Intent intent;

    /**
     * Entry i here is the SSID of scanResults entry i, so a spinner position can be used directly
     * to find a network's BSSID.
     */
    List<String> ssidList = new ArrayList<>();
    WifiManager wifiManager;
    List<ScanResult> scanResults;
    ArrayAdapter<String> adapter;
    ScanResultReceiver scanReceiver;
    Spinner spinner;

    /**
     * Registered in onCreate and unregistered in onDestroy; each broadcast replaces scanResults
     * with the newest list from the WifiManager.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanResults = wifiManager.getScanResults();
            // Keep the spinner entries aligned with the latest scan results
            ssidList.clear();

            for (int i = 0; i < scanResults.size(); i++) {
                ssidList.add(scanResults.get(i).SSID);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResponse(String controllerAction, int requestId, String response) {
        int successId;

        // The reply body is read as a bare integer, and any value above 0 counts as saved; 0 or
        // below keeps the screen open with an error toast.
        successId = Integer.parseInt(response);
        if (successId > 0) {
            Toast.makeText(this, R.string.inf_saved, Toast.LENGTH_LONG).show();
            setResult(1);
            finish();
        } else {
            Toast.makeText(this, R.string.err_no_success, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.geo_fence_wifi_layout);
        TextView titleText = (TextView)findViewById(R.id.title);
        cancelButton = (Button)findViewById(R.id.cancel_button);
        nameEdit = (EditText)findViewById(R.id.name_edit);
        saveButton = (Button)findViewById(R.id.save_button);
        intent = getIntent();
        geofenceId = 0;

        // "New" defaults to true, so an intent without it opens an empty form titled as new.
        // Otherwise "id" and "name" preload an existing fence, and geofenceId stays 0 if "id" is
        // missing.
        if (!intent.getBooleanExtra("New", true)) {
            geofenceId = intent.getIntExtra("id", 0);
            nameEdit.setText(intent.getStringExtra("name"));
        } else {
            titleText.setText(getResources().getString(R.string.button_new));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nameEdit.getText().toString().trim() == null
                        || nameEdit.getText().toString().trim().length() == 0) {
                    Toast.makeText(WifiEdit.this, R.string.err_name, Toast.LENGTH_LONG).show();
                } else if (scanResults == null || spinner.getSelectedItemPosition() < 0) {
                    // No scan result yet, or no network found: there is no BSSID to send.
                    Toast.makeText(WifiEdit.this, R.string.err_wifi, Toast.LENGTH_LONG).show();
                } else {
                    ApiRequest apiRequest = new ApiRequest(WifiEdit.this,
                            0, true, "SaveWifiGeofence");
                    HashMap parameters = new HashMap();
                    parameters.put("DeviceID", AppPrefs.getInstance(WifiEdit.this).getDeviceId());
                    parameters.put("FenceName", nameEdit.getText().toString().trim());
                    // The spinner position indexes scanResults directly, which holds only because
                    // both lists are rebuilt from the same scan in the same order.
                    parameters.put("WifiMac", scanResults.get(spinner.getSelectedItemPosition()).BSSID);
                    // The fence being edited, or 0 for a new one.
                    parameters.put("GeofenceID", geofenceId);
                    // The activity is attached as the callback before execute, so the reply
                    // reaches onResponse above.
                    apiRequest.attach(WifiEdit.this);
                    apiRequest.execute(parameters);
                }
            }
        });

        wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        scanReceiver = new ScanResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        spinner = (Spinner)findViewById(R.id.wifi_spinner);
        // The adapter wraps ssidList itself, so calling notifyDataSetChanged after that list
        // changes is enough to refresh the spinner.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ssidList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The spinner stays empty, with selected position -1, until the first scan broadcast
        // arrives; until then Save shows err_wifi.
        wifiManager.startScan();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; it must run once for each
        // registration.
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }
}
