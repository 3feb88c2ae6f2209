package com.fw.gps.util;

import android.content.Context;

import org.json.JSONArray;

/**
 * The app's Application: holds what the login leaves behind for every screen and the service.
 */
public class Application extends android.app.Application {
    /**
     * The name this app sends as LoginAPP.
     */
    public static String appName = "";

    private static Context appContext;

    /**
     * The account's devices, each an object with at least "id", "name" and "model"; empty until
     * the login sets it.
     */
    private static JSONArray deviceList = new JSONArray();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appName = getPackageName();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static JSONArray getDeviceList() {
        return deviceList;
    }

    /**
     * Called by the login, which is not part of this code, with the account's device list.
     */
    public static void setDeviceList(JSONArray devices) {
        deviceList = devices;
    }
}
