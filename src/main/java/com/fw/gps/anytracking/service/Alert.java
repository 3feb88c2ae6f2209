/*
 * Runs as a foreground service that polls the server every ten seconds for new warnings and new
 * voice items, and turns them into notifications. onStartCommand creates four notification
 * channels, goes foreground with id 1 and starts the poll thread. Each tick of that thread asks
 * pollHandler to send both poll requests. All replies, including re-login replies, reach
 * onResponse and are told apart by request type. lastAlertId, voiceId and deviceId carry state
 * from one poll to the next.
 */
package com.fw.gps.anytracking.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.anytracking.R;
import com.fw.gps.anytracking.activity.DeviceMessage;
import com.fw.gps.anytracking.activity.Main;
import com.fw.gps.anytracking.activity.VoiceComm;
import com.fw.gps.util.Application;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapi.ApiRequest;
import webapi.AppPrefs;

@TargetApi(26)
public class Alert extends Service implements ApiRequest.ApiCallback {
    private NotificationManager notificationManager;

    /**
     * The request type for Login replies, distinct from the poll types 0 and 1, so onResponse can
     * route each reply.
     */
    private static int AUTH_REQUEST_TYPE = 100;
    private Thread pollThread = null;
    /**
     * Stays true until the first successful voice poll, which only records the latest ids and
     * shows no notification.
     */
    private boolean initialSync = true;
    /**
     * The base id followed by "_Sound" and/or "_Vibration" must spell the other three ids exactly,
     * because the notification code builds a channel id by appending these suffixes.
     */
    private String notificationChannelId = "Notification";
    private String soundChannelId = "Notification_Sound";
    private String vibrationChannelId = "Notification_Vibration";
    private String soundVibrationChannelId = "Notification_Sound_Vibration";
    /**
     * lastAlertId is sent as LastID and voiceId as VoiceId on the next polls. deviceId is the
     * device of the latest voice item. notificationCounter grows by one for each alert
     * notification.
     */
    private int lastAlertId, voiceId, deviceId, notificationCounter;
    private final int NEW_WARN_REQUEST_TYPE = 0;
    private final int VOICE_REQUEST_TYPE = 1;

    /**
     * Created while the service is constructed, so it binds to the main thread's looper, and the
     * requests start there rather than on the poll thread. Any exception is printed, and the next
     * tick tries again.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // Checked on every tick, so turning polling off in preferences pauses requests
                // without stopping the thread.
                if (!AppPrefs.getInstance(Alert.this).isPollingEnabled()) {
                    return;
                }

                fetchNewWarnings();
                fetchVoiceImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void fetchNewWarnings() {
        ApiRequest apiRequest = new ApiRequest(Alert.this, NEW_WARN_REQUEST_TYPE, false, "GetNewWarn");
        HashMap parameters = new HashMap();

        // User type 0 polls by user id and any other type polls by device id; the type itself is
        // sent as TypeID.
        if (AppPrefs.getInstance(Alert.this).getUserType() == 0) {
            parameters.put("ID", AppPrefs.getInstance(Alert.this).getUserId());
        } else {
            parameters.put("ID", AppPrefs.getInstance(Alert.this).getDeviceId());
        }

        parameters.put("TypeID", AppPrefs.getInstance(Alert.this).getUserType());
        // 0 until the first warning arrives; after that it is the id of the most recent warning
        // returned.
        parameters.put("LastID", lastAlertId);
        parameters.put("TimeZones", AppPrefs.getInstance(Alert.this).getTimeZone());
        parameters.put("Language", getResources().getConfiguration().locale.getLanguage());
        apiRequest.attach(Alert.this);
        apiRequest.execute(parameters);
    }

    private void fetchVoiceImage() {
        ApiRequest apiRequest = new ApiRequest(Alert.this, VOICE_REQUEST_TYPE, false, "GetVoiceImgNewAlter");
        HashMap parameters = new HashMap();

        if (AppPrefs.getInstance(Alert.this).getUserType() == 0) {
            parameters.put("ID", AppPrefs.getInstance(Alert.this).getUserId());
        } else {
            parameters.put("ID", AppPrefs.getInstance(Alert.this).getDeviceId());
        }

        parameters.put("TypeID", AppPrefs.getInstance(Alert.this).getUserType());
        // The id of the newest voice item from the previous reply; it is 0 on the first poll.
        parameters.put("VoiceId", voiceId);
        parameters.put("ImgID", 0);
        parameters.put("TimeZones", AppPrefs.getInstance(Alert.this).getTimeZone());
        parameters.put("Language", getResources().getConfiguration().locale.getLanguage());
        apiRequest.attach(Alert.this);
        apiRequest.execute(parameters);
    }

    private void login() {
        Calendar cal = Calendar.getInstance();
        // Local UTC offset including daylight saving, converted from ms to minutes and split into
        // hours and minutes. For example, UTC+5:30 is 19,800,000 ms, i.e. 330 min, hours 5,
        // remainder 30, sent as "5:30"; UTC-3:30 gives hours -3, remainder -30, sent as "-3:30".
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        offset /= 1000 * 60;
        int hours = offset / 60;
        offset -= hours * 60;
        // Runs only when a warning poll reports state 3001 and a token is saved; its reply is
        // handled under AUTH_REQUEST_TYPE.
        ApiRequest apiRequest = new ApiRequest(Alert.this, Alert.AUTH_REQUEST_TYPE, false, "Login");
        HashMap parameters = new HashMap();

        parameters.put("Name", AppPrefs.getInstance(Alert.this).getName());
        parameters.put("Pass", AppPrefs.getInstance(Alert.this).getPassword());
        parameters.put("LoginType", AppPrefs.getInstance(Alert.this).getUserType());
        parameters.put("GMT", hours + ":" + String.format("%02d", Math.abs(offset)));
        parameters.put("LoginAPP", Application.appName);
        apiRequest.attach(Alert.this);
        apiRequest.execute(parameters);
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(Alert.this);
        builder.setSmallIcon(R.drawable.ic_launcher_2018)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // The channel id comes from preferences. With sound on and vibration off it is
        // "Notification_Sound"; with both on it is "Notification_Sound_Vibration", matching the
        // channels created in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = notificationChannelId;

            if (AppPrefs.getInstance(Alert.this).isSoundEnabled()) {
                channelId += "_Sound";
            }

            if (AppPrefs.getInstance(Alert.this).isVibrationEnabled()) {
                channelId += "_Vibration";
            }

            builder.setChannelId(channelId);
        }

        Intent intent = new Intent();
        String deviceName = "";

        // For user type 0, the name is looked up by deviceId in the cached device list; with no
        // match the title stays empty and no deviceName extra is added. Other user types take the
        // device name saved in preferences.
        if (AppPrefs.getInstance(Alert.this).getUserType() == 0) {
            intent.setClass(Alert.this, VoiceComm.class);
            intent.putExtra("deviceId", deviceId);

            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject device = Application.getDeviceList().getJSONObject(i);

                    if (deviceId == device.getInt("id")) {
                        deviceName = device.getString("name");
                        intent.putExtra("deviceName", deviceName);
                        break;
                    }
                } catch (JSONException e) {
                    // An unreadable entry is skipped, and the search goes on with the next one.
                    e.printStackTrace();
                }
            }
        } else {
            intent.setClass(Alert.this, VoiceComm.class);
            deviceName = AppPrefs.getInstance(Alert.this).getDeviceName();
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // request code. FLAG_IMMUTABLE is added from API 23 on. The request code is lastAlertId
        // offset by 100000.
        PendingIntent pendingIntent = PendingIntent.getActivity(Alert.this, lastAlertId + 100000, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(deviceName);
        builder.setContentText(Application.getAppContext().getResources().getString(
                R.string.alert_voice_notification));
        builder.setFullScreenIntent(pendingIntent, false);
        Notification notification = builder.getNotification();

        // Before API 26, sound and vibration are set on each notification from preferences; from
        // API 26 on, the chosen channel decides them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (AppPrefs.getInstance(Alert.this).isVibrationEnabled()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (AppPrefs.getInstance(Alert.this).isSoundEnabled()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Id 1 is the foreground notification's; each alert takes the next id of its own, so none
        // replaces another.
        notificationManager.notify(++notificationCounter + 1, notification);
    }

    @Override
    public void onResponse(String controllerAction, int requestId, String response) {
        try {
            JSONObject responseData = new JSONObject(response);

            // With state 0, a warning-poll reply carries one warning with its id, device id,
            // device name, text and time.
            if (requestId == NEW_WARN_REQUEST_TYPE) {
                int successId = responseData.getInt("state");

                if (successId == 0) {
                    // Stored before the notification is built, so the next poll asks only for
                    // later warnings.
                    lastAlertId = responseData.getInt("id");
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(Alert.this);
                    builder.setSmallIcon(R.drawable.ic_launcher_2018)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = notificationChannelId;

                        if (AppPrefs.getInstance(Alert.this).isSoundEnabled()) {
                            channelId += "_Sound";
                        }

                        if (AppPrefs.getInstance(Alert.this).isVibrationEnabled()) {
                            channelId += "_Vibration";
                        }

                        builder.setChannelId(channelId);
                    }

                    Intent intent = new Intent();
                    String deviceName = "";

                    if (AppPrefs.getInstance(Alert.this).getUserType() == 0) {
                        intent.setClass(Alert.this, DeviceMessage.class);
                        intent.putExtra("deviceId", responseData.getInt("deviceID"));

                        for (int i = 0; i < Application.getDeviceList().length(); i++) {
                            try {
                                JSONObject device = Application.getDeviceList().getJSONObject(i);

                                // The device list only confirms that the device is known, and the
                                // name is taken from the reply. If no entry matches, the title is
                                // just the warning text.
                                if (responseData.getInt("deviceID") == device.getInt("id")) {
                                    deviceName = responseData.getString("deviceName");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        deviceName = AppPrefs.getInstance(Alert.this).getDeviceName();
                        intent.setClass(Alert.this, DeviceMessage.class);
                    }

                    // The counter is incremented here, and the same value plus one becomes the
                    // notification id below. For example, the first alert uses request code 1 and
                    // notification id 2.
                    PendingIntent pendingIntent = PendingIntent.getActivity(Alert.this,
                            ++notificationCounter, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentTitle(deviceName + responseData.getString("warnTxt"));
                    builder.setContentText(responseData.getString("warnTime"));
                    builder.setFullScreenIntent(pendingIntent, false);
                    Notification notification = builder.getNotification();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (AppPrefs.getInstance(Alert.this).isVibrationEnabled()) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }

                        if (AppPrefs.getInstance(Alert.this).isSoundEnabled()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                    } else {
                        try {
                            if (responseData.has("id")) {
                                lastAlertId = responseData.getInt("id");
                            }
                        } catch (JSONException e) {}
                    }

                    // Past the foreground notification's id 1, one id per alert.
                    notificationManager.notify(notificationCounter + 1, notification);
                } else if (successId == 3001) {
                    // The session expired: log in again with the saved account, when a token is saved.
                    if (AppPrefs.getInstance(Alert.this).getToken() != null
                            && AppPrefs.getInstance(Alert.this).getToken().length() > 0) {
                        login();
                    }
                }
            } else if (requestId == VOICE_REQUEST_TYPE) {
                int successId = responseData.getInt("state");

                if (successId == 0) {
                    // Items are read in order, so voiceId becomes the last item's ID and deviceId
                    // ends as the last item's DeviceId. An empty array leaves both unchanged.
                    JSONArray data = responseData.getJSONArray("arr");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);

                        if (i == data.length() - 1) {
                            voiceId = item.getInt("ID");
                        }

                        deviceId = item.getInt("DeviceId");
                    }

                    if (!initialSync) {
                        // Notifies only after the first poll, only when it brought new items, and
                        // only when the latest device differs from the stored last device id.
                        if (data.length() > 0 && deviceId != AppPrefs.getInstance(Alert.this).getLastDeviceId()) {
                            showNotification();
                        }
                    } else {
                        // The first successful reply only sets the baseline ids, so items that
                        // existed before the service started raise no notification.
                        initialSync = false;
                    }
                }
            } else if (requestId == Alert.AUTH_REQUEST_TYPE) {
                int successId = responseData.getInt("state");

                if (successId == 0) {
                    // key2018 is read from userInfo for user type 0 and from deviceInfo otherwise.
                    // Each of these is a JSON object stored as a string inside the reply, which is
                    // why it is parsed a second time. When the key is absent, the stored value is
                    // set to an empty string.
                    int userType = AppPrefs.getInstance(Alert.this).getUserType();

                    if (userType == 0) {
                        try {
                            JSONObject responseUserInfo = new JSONObject(responseData.getString("userInfo"));

                            if (responseUserInfo.has("key2018")) {
                                AppPrefs.getInstance(Alert.this).setKey2018(responseUserInfo.getString("key2018"));
                            } else {
                                AppPrefs.getInstance(Alert.this).setKey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject responseDeviceInfo = new JSONObject(responseData.getString("deviceInfo"));

                            if (responseDeviceInfo.has("key2018")) {
                                AppPrefs.getInstance(Alert.this).setKey2018(responseDeviceInfo.getString("key2018"));
                            } else {
                                AppPrefs.getInstance(Alert.this).setKey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Login was rejected: terminate the whole process
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The thread is only built here; it is started from onStart or onStartCommand. Each loop
        // posts one message and then sleeps 10 s, and an interrupt from onDestroy ends the loop
        // through the catch.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        pollHandler.sendEmptyMessage(0);
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, alerts included, before the poll thread is
        // stopped.
        notificationManager.cancelAll();

        if (pollThread != null) {
            pollThread.interrupt();
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            // Thread.start throws IllegalThreadStateException on a second call and the catch
            // absorbs it. Whichever of onStart and onStartCommand runs first starts the loop, and
            // later calls change nothing.
            pollThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Four channels are made: the base one silent with no vibration, one with default
            // sound, one with vibration only, and one with both. A later call with an existing id
            // does not change that channel's sound or vibration.
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            NotificationChannel soundChannel = new NotificationChannel(soundChannelId, soundChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel.enableLights(false);
            soundChannel.setShowBadge(false);
            soundChannel.enableVibration(false);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(soundChannel);
            }

            NotificationChannel vibrationChannel = new NotificationChannel(vibrationChannelId, vibrationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            vibrationChannel.enableLights(false);
            vibrationChannel.setShowBadge(false);
            vibrationChannel.enableVibration(true);
            vibrationChannel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(vibrationChannel);
            }

            NotificationChannel soundVibrationChannel = new NotificationChannel(soundVibrationChannelId, soundVibrationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel.enableLights(false);
            soundVibrationChannel.setShowBadge(false);
            soundVibrationChannel.enableVibration(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(soundVibrationChannel);
            }
        }

        // Tapping the ongoing foreground notification opens Main.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Main.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setChannelId(notificationChannelId)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        // Sets the defaults to vibration only; from API 26 on, the silent base channel governs
        // instead.
        notification.defaults = Notification.DEFAULT_VIBRATE;

        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34, a foreground service must be started with a declared type, and this one
            // runs as data sync; the id 1 is the one the alert ids are kept clear of.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }

        if (pollThread != null) {
            try {
                pollThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
