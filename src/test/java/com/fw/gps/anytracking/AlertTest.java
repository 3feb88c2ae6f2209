/*
 * Robolectric tests for the Alert polling service, using the fake server and preferences from
 * TrackerTest. Each test starts the service through start, which runs onCreate and one start
 * command and returns the newest notification. The helpers then read notifications by id from the
 * shadow NotificationManager, whose size also serves as the newest id. The tests cover the
 * launcher starting the service in the foreground with four channels, warnings notified on a
 * channel chosen by the sound and vibration settings, voice messages, a fresh login after an
 * expired session, and a disabled poll that sends nothing. stopService destroys the service after
 * each test so its polling cannot run into the next.
 */
package com.fw.gps.anytracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fw.gps.anytracking.activity.DeviceMessage;
import com.fw.gps.anytracking.activity.Main;
import com.fw.gps.anytracking.activity.VoiceComm;
import com.fw.gps.anytracking.service.Alert;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AlertTest extends TrackerTest {
    private ServiceController<Alert> service;

    private Notification start() {
        // startCommand(0, 1) delivers flags 0 and start id 1; the foreground notification that
        // results takes id 1.
        service = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
        return notification();
    }

    /** The newest notification: the foreground one is 1, each alert after it takes the next id. */
    private Notification notification() {
        // Uses the count as the newest id, which holds only while ids go 1, 2, 3 and none are
        // cancelled.
        return notification(shown());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private int shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String opens() {
        // Reads the Intent saved inside the PendingIntent to find which activity a tap on the
        // notification opens.
        return shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void mainStartsTheAlertService() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(Alert.class.getName(), started.getComponent().getClassName());

        Notification foreground = start();
        // The notification returned by start is the one the service put in the foreground.
        assertEquals(foreground, shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One channel for each combination of sound and vibration.
        for (String channel : new String[] {"Notification", "Notification_Sound", "Notification_Vibration",
                "Notification_Sound_Vibration"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
    }

    @Test
    public void newWarningNotifiesOnTheChosenChannelAndMovesLastId() throws Exception {
        prefs().putInt("lastDeviceId", 102).commit();
        start();
        waitFor(5, () -> title().equals("CarSOS alarm"));
        // Sound and vibration both default to on, so the first warning uses the combined channel.
        assertEquals("Notification_Sound_Vibration", notification().getChannelId());
        assertEquals("2026-12-01 08:00:00",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DeviceMessage.class.getName(), opens());

        // Turning sound off between polls moves the next warning to the vibration-only channel, so
        // the setting is read for each notification.
        prefs().putBoolean("sound", false).commit();
        waitFor(15, () -> title().equals("WatchLow battery"));
        assertEquals("Notification_Vibration", notification().getChannelId());
        // The second poll must send LastID=1, the id of the warning already shown, so that warning
        // is not fetched again.
        assertTrue(server.requests.toString(), server.requests.stream()
                .anyMatch(r -> r.startsWith("GetNewWarn ") && r.contains("LastID=1")));
        // Each warning keeps its own notification, and the service keeps its own.
        assertEquals(3, shown());
        // Id 2 still holds the first warning, so the second warning took id 3 instead of replacing
        // it, and id 1 still opens Main.
        assertEquals("CarSOS alarm", notification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Main.class.getName(), shadowOf(notification(1).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void voiceItemNotifiesOnlyAfterTheFirstPoll() throws Exception {
        // With both warnings cleared, only the voice poll has anything to report.
        setData("warn.1", null);
        setData("warn.2", null);
        prefs().putInt("lastDeviceId", 101).commit();
        start();
        waitFor(5, () -> server.requests.stream().anyMatch(r -> r.startsWith("GetVoiceImgNewAlter ")));
        settle();
        // After the first poll the newest notification is still the foreground one that opens
        // Main, so items already on the server raised nothing.
        assertEquals(Main.class.getName(), opens());

        // A voice item added after the first poll is notified, and the notification opens
        // VoiceComm.
        setData("voice.3", "102");
        waitFor(15, () -> opens().equals(VoiceComm.class.getName()));
        assertEquals("Watch", title());
        assertEquals("New voice message", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The poll that found the new item sent VoiceId=2, the last id seen before it.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GetVoiceImgNewAlter ") && r.contains("VoiceId=2")));

        // A later poll that brings nothing new notifies no more.
        int count = shown();
        // A poll carrying VoiceId=3 shows the new item's id was remembered; the count is then
        // checked to confirm it did not grow.
        waitFor(15, () -> server.requests.stream().anyMatch(r -> r.startsWith("GetVoiceImgNewAlter ") && r.contains("VoiceId=3")));
        settle();
        assertEquals(count, shown());
    }

    @Test
    public void expiredSessionLogsInAgainAndSavesKey() throws Exception {
        // With the session marked expired, the service has to log in again using the stored name
        // and password.
        setData("user.1.expired", "1");
        start();
        waitFor(5, () -> "user-key-1".equals(pref("key2018")));
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("Login ")
                && r.contains("Name=demo") && r.contains("Pass=demo123") && r.contains("LoginType=0")));
        // The flag back at 0 shows the new login reached the server.
        assertEquals("0", data("user.1.expired"));
    }

    @Test
    public void pollingOffSendsNothing() throws Exception {
        prefs().putBoolean("polling", false).commit();
        start();
        // settle lets pending work run before the test checks that the request list is empty.
        settle();
        assertTrue(server.requests.toString(), server.requests.isEmpty());
    }
}
