/*
 * Builds the ongoing notifications of the temperature service and of the location search, and
 * re-posts the temperature one. Both go through builder, which uses one low-importance channel and
 * opens MainActivity on tap. Each public builder first creates that channel, so it exists before
 * any post. updateNotification strips the unit and hands off to updateTemperature, which adds the
 * saved place and posts under TEMPERATURE_NOTIFICATION_ID. That replaces the running service's
 * notification in place.
 */
package com.rennenia.thermometer.settings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rennenia.thermometer.R;
import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.service.NotificationService;

/**
 * Builds the notifications of the two foreground services: the temperature with its place for
 * NotificationService, and a plain one while CurrentLocation looks for a fix.
 */
public class WeatherNotifier {

    /**
     * The id NotificationService starts its foreground notification with.
     */
    public static final int TEMPERATURE_NOTIFICATION_ID = 2975345;
    /**
     * One channel id is shared by both notifications, so the user sees a single channel to mute or
     * allow.
     */
    private static final String CHANNEL_ID = "temperature";

    private static void createChannel(NotificationManager manager, Context context) {
        // Channels exist only from API 26 (O); below it the compat builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static NotificationCompat.Builder builder(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with the same intent makes every notification reuse one PendingIntent to
        // the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe the notification away while its service is running.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
    }

    public static Notification buildNotification(Context context, NotificationManager manager, String temp, String units, String location) {
        createChannel(manager, context);
        return builder(context)
                .setContentTitle(temp + units)
                .setContentText(location)
                .build();
    }

    public static Notification foregroundNotification(Context context) {
        createChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), context);
        return builder(context)
                .setContentTitle(context.getString(R.string.locating))
                .build();
    }

    /**
     * Re-posts the temperature notification while NotificationService runs; otherwise there is
     * none to update.
     */
    public static void updateTemperature(Context context, String temperature, String symbol) {
        if (NotificationService.running) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Falls back to the not-defined text when no place has been saved yet.
            String location = SettingsStore.getPreferences(context).getString("current_location_location",
                    context.getString(R.string.not_defined_location));
            // Posting under the service's own id updates its foreground notification instead of
            // adding a second one.
            manager.notify(TEMPERATURE_NOTIFICATION_ID, buildNotification(context, manager, temperature, symbol, location));
        }
    }

    /**
     * Takes the temperature with its unit appended, such as "21°C", and the unit alone.
     */
    public static void updateNotification(Context context, String temperatureWithUnit, String unit) {
        // Cuts as many characters from the end as the unit has, so "21°C" with "°C" gives "21".
        // The unit is passed on again. A unit longer than the text makes substring throw.
        updateTemperature(context, temperatureWithUnit.substring(0, temperatureWithUnit.length() - unit.length()), unit);
    }
}
