/*
 * Shows three alarm checkboxes restored from stored preferences, where the first box gates the
 * other two. Each change to a box re-derives whether the dependent boxes are enabled, then posts
 * all three flags to the server as one dash-joined string. Only a reply with state 0 writes the
 * checkbox values back to preferences; any other state shows an error and leaves the stored values
 * as they were.
 */
package com.fw.gps.anytracking.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.fw.gps.anytracking.R;

import webapi.AppPrefs;
import webapi.ApiRequest;

public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener,
		ApiRequest.ApiCallback{
	CheckBox enableCheck;
	CheckBox firstOptionCheck;
	CheckBox secondOptionCheck;

	private void sendWarnSettings() {
		ApiRequest api = new ApiRequest(this, 1, getString(R.string.warn_url), "SetWarn");
        HashMap<String,Object> map=new HashMap<>();
        // User type 0 sends the user id as ID, and any other type sends the device id; TypeID
        // repeats the same type value.
        if(AppPrefs.getInstance(this).getUserType() == 0){
            map.put("ID", AppPrefs.getInstance(this).getUserId());
        }else {
            map.put("ID", AppPrefs.getInstance(this).getDeviceId());
        }
        map.put("TypeID", AppPrefs.getInstance(this).getUserType());
        // The three checkbox flags, followed by the remaining alarm types which stay enabled
        map.put("WarnStr", (enableCheck.isChecked()?"1":"0")+"-"+(firstOptionCheck.isChecked()?"1":"0")
                  +"-"+(secondOptionCheck.isChecked()?"1":"0")+"-1-1-1-1-1-1-1-1-1-1");
        // The activity is attached as the ApiCallback it implements, and onResponse receives the
        // reply.
        api.attach(this);
        api.execute(map);
	}

	@Override
	public void onResponse(String tag, int id, String result)
	  {
	    try
	    {
	      // A non-JSON reply or a missing "state" key throws JSONException, which is only printed,
	      // so no toast is shown.
	      switch (new JSONObject(result).getInt("state")){
	        case 0:
	              	AppPrefs.getInstance(this).setWarnCode("0000");
	              	// The checkboxes are read when the reply arrives, not when the request was
	              	// sent, so a later change made before the reply is what gets stored.
	              	AppPrefs.getInstance(this).setAlarmEnabled(enableCheck.isChecked());
	              	AppPrefs.getInstance(this).setFirstOptionEnabled(firstOptionCheck.isChecked());
	              	AppPrefs.getInstance(this).setSecondOptionEnabled(secondOptionCheck.isChecked());
	              	Toast.makeText(this, R.string.warn_succeed, Toast.LENGTH_LONG).show();
	              	break;
	        default:
	            	Toast.makeText(this, R.string.loginServerError, Toast.LENGTH_LONG).show();
	      }  
	    }catch (JSONException e){
        	e.printStackTrace();
      }
	}

	@Override
  protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_activity);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        enableCheck = ((CheckBox)findViewById(R.id.alarm_enable_check));
        firstOptionCheck = ((CheckBox)findViewById(R.id.alarm_first_option_check));
        secondOptionCheck = ((CheckBox)findViewById(R.id.alarm_second_option_check));
        enableCheck.setChecked(AppPrefs.getInstance(this).isAlarmEnabled());
        firstOptionCheck.setChecked(AppPrefs.getInstance(this).isFirstOptionEnabled());
        secondOptionCheck.setChecked(AppPrefs.getInstance(this).isSecondOptionEnabled());
        // A disabled master forces both dependents off and greys them out, whatever their stored
        // values. The listeners are attached only afterwards, so restoring the boxes here sends no
        // request.
        if (!enableCheck.isChecked()){
        	firstOptionCheck.setChecked(false);
        	secondOptionCheck.setChecked(false);
        	firstOptionCheck.setEnabled(false);
        	secondOptionCheck.setEnabled(false);
        }
        enableCheck.setOnCheckedChangeListener(this);
        firstOptionCheck.setOnCheckedChangeListener(this);
        secondOptionCheck.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!enableCheck.isChecked()){
        	// The dependents share this listener, so unchecking one that was checked re-enters
        	// this method and sends its own request before the outer call sends again.
        	firstOptionCheck.setChecked(false);
        	secondOptionCheck.setChecked(false);
        	firstOptionCheck.setEnabled(false);
        	secondOptionCheck.setEnabled(false);
        }
        else
        {
        	firstOptionCheck.setEnabled(true);
        	secondOptionCheck.setEnabled(true);
        }
        sendWarnSettings();
		
	}
}
