package com.fw.gps.anytracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.fw.gps.util.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingServer;

/**
 * Runs each test against the stand-in server (stubs/) on the app's api_url, over a fresh copy of its
 * data file, with the preferences and device list that a user login ("demo", devices 101 and 102)
 * leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected TrackingServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = folder.newFile("tracker.properties");
        Files.copy(new File("stubs/tracker.properties").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = TrackingServer.start(Uri.parse(app.getString(R.string.api_url)).getPort(), data);
        prefs().putInt("userType", 0).putInt("userId", 1).putInt("deviceId", 101)
                .putString("name", "demo").putString("password", "demo123").putString("token", "t0")
                .commit();
        Application.setDeviceList(new JSONArray(
                "[{\"id\":101,\"name\":\"Car\",\"model\":0},{\"id\":102,\"name\":\"Watch\",\"model\":0}]"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
    }

    protected String pref(String key) {
        return String.valueOf(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getAll().get(key));
    }

    protected String data(String key) throws Exception {
        return server.load().getProperty(key);
    }

    /** Sets (null: removes) one entry of the server's data file while it runs. */
    protected void setData(String key, String value) throws Exception {
        Properties d = server.load();
        if (value == null) {
            d.remove(key);
        } else {
            d.setProperty(key, value);
        }
        server.save(d);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    protected static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets what is under way arrive: the main looper runs twice, 300 ms apart. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
