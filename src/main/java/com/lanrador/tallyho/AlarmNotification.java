/*
 * Receives a reminder alarm and posts it as a notification. Its text is the intent's
 * "alarm_message", and a tap opens the activity named in "original_activity".
 */
package com.lanrador.tallyho;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Posts the reminder that notificationBridge set; a tap opens the activity that set it. */
public class AlarmNotification extends BroadcastReceiver {
	private static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification needs a channel; creating one that already exists has
		// no further effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent open = new Intent().setClassName(context, intent.getStringExtra("original_activity"));
		PendingIntent tap = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The notification id is always 0, so a new reminder replaces one that is still shown;
		// auto-cancel removes it once tapped.
		nm.notify(0, new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("alarm_message"))
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build());
	}
}
