package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

/**
 * Makes the notification channels that Alert configures and registers.
 */
@TargetApi(26)
public class ChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
