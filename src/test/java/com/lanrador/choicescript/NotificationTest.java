/*
 * Checks the notification bridge against Robolectric's alarm and notification managers. Scheduling
 * sets a single RTC_WAKEUP alarm timed from now, and firing its PendingIntent posts a reminder
 * that opens TallyHoActivity. Resuming the activity clears posted notifications, and cancelling
 * removes the alarm.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import com.lanrador.tallyho.TallyHoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void reminderIsSetFromNowPostedOpensTheGameAndIsCleared() throws PendingIntent.CanceledException {
		ActivityController<TallyHoActivity> controller = Robolectric.buildActivity(TallyHoActivity.class);
		ChoiceScriptActivity activity = Game.start(controller);
		NotificationBridge reminder = Game.bridge(activity, "notificationBridge");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

		// before and after bracket the call, so the trigger time can be checked without a fixed
		// clock: for an argument of 60, the test expects it 66000 ms after the call.
		long before = System.currentTimeMillis();
		reminder.scheduleNotification(60);
		long after = System.currentTimeMillis();
		// Scheduling again replaces the earlier alarm rather than adding a second one.
		reminder.scheduleNotification(60);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 66000 && alarm.getTriggerAtMs() <= after + 66000);

		// Sending the alarm's PendingIntent does what the alarm would when due, and idling lets
		// the posted notification land.
		alarm.operation.send();
		Game.idle();
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Ready to play", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TallyHoActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// A pause then resume must clear the posted reminder.
		controller.pause().resume();
		assertEquals(0, notifications.size());

		reminder.cancelNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
