package webapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login's saved state and the app's settings, in the preferences file "app_prefs". The login
 * (not part of this code) writes the account keys; the README lists them.
 */
public class AppPrefs {
    public static final String FILE = "app_prefs";

    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        return new AppPrefs(context);
    }

    /** 0 when logged in as a user, anything else when logged in as a device. */
    public int getUserType() {
        return prefs.getInt("userType", 0);
    }

    public int getUserId() {
        return prefs.getInt("userId", 0);
    }

    /** The selected device; for a device login, that device. */
    public int getDeviceId() {
        return prefs.getInt("deviceId", 0);
    }

    public int getSelectedDeviceModel() {
        return prefs.getInt("deviceModel", 0);
    }

    public String getName() {
        return prefs.getString("name", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public String getDeviceName() {
        return prefs.getString("deviceName", "");
    }

    /** The Windows time zone id chosen in DeviceInfo; empty until one is saved. */
    public String getTimeZone() {
        return prefs.getString("timeZone", "");
    }

    public void setTimeZone(String timeZone) {
        prefs.edit().putString("timeZone", timeZone).apply();
    }

    public boolean isPollingEnabled() {
        return prefs.getBoolean("polling", true);
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound", true);
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("vibration", true);
    }

    public int getLastDeviceId() {
        return prefs.getInt("lastDeviceId", 0);
    }

    public void setKey2018(String key) {
        prefs.edit().putString("key2018", key).apply();
    }

    public void setWarnCode(String warnCode) {
        prefs.edit().putString("warnCode", warnCode).apply();
    }

    public boolean isAlarmEnabled() {
        return prefs.getBoolean("alarmEnabled", false);
    }

    public void setAlarmEnabled(boolean enabled) {
        prefs.edit().putBoolean("alarmEnabled", enabled).apply();
    }

    public boolean isFirstOptionEnabled() {
        return prefs.getBoolean("firstOptionEnabled", false);
    }

    public void setFirstOptionEnabled(boolean enabled) {
        prefs.edit().putBoolean("firstOptionEnabled", enabled).apply();
    }

    public boolean isSecondOptionEnabled() {
        return prefs.getBoolean("secondOptionEnabled", false);
    }

    public void setSecondOptionEnabled(boolean enabled) {
        prefs.edit().putBoolean("secondOptionEnabled", enabled).apply();
    }
}
