/*
 * Lets the game's JavaScript schedule and cancel one wake-up alarm that broadcasts to
 * AlarmNotification with the message "Ready to play". Both JavaScript methods get their
 * PendingIntent from pendingIntent(), which always uses request code 0 and the same target class,
 * so every call addresses the same alarm and each new schedule replaces the previous one. A cancel
 * request from the page takes effect only while this app's process is in the foreground, as judged
 * by isAppOnForeground().
 */
package com.lanrador.choicescript;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.tallyho.AlarmNotification;

import java.util.List;

public class NotificationBridge {
    private final ChoiceScriptActivity choiceScriptActivity;

    NotificationBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    /**
     * Builds the broadcast shared by scheduling and cancelling, carrying the running activity's
     * class name as original_activity. FLAG_UPDATE_CURRENT refreshes the extras on a matching
     * existing PendingIntent, and FLAG_IMMUTABLE stops its intent from being filled in by the
     * sender.
     */
    private PendingIntent pendingIntent() {
        final Intent notification = new Intent(choiceScriptActivity, AlarmNotification.class);
        notification.putExtra("alarm_message", "Ready to play");
        String className = choiceScriptActivity.getClass().getName();
        notification.putExtra("original_activity", className);

        return PendingIntent.getBroadcast(
                choiceScriptActivity, 0, notification,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @JavascriptInterface
    public void scheduleNotification(long timeInSeconds) {
        // Adds six seconds, then converts to milliseconds; for example, 60 seconds gives (60 + 6)
        // * 1000 = 66000 ms.
        long delay = (timeInSeconds + 6) * 1000;

        Log.v(choiceScriptActivity.LOG_TAG, "scheduleNotification: " + delay);
        long currentTime = System.currentTimeMillis();

        final AlarmManager am = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
        // Cancel first, in case there's one scheduled from the past
        am.cancel(pendingIntent());
        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it fires:
        // the delay from now.
        am.set(AlarmManager.RTC_WAKEUP, currentTime + delay, pendingIntent());
        Log.v(choiceScriptActivity.LOG_TAG, "scheduled");
    }

    @JavascriptInterface
    public void cancelNotification() {
        Log.v(choiceScriptActivity.LOG_TAG, "request to cancel notification");
        // A cancel request that arrives while the app is in the background is ignored, so an alarm
        // already set still fires.
        if (isAppOnForeground()) {
            Log.v(choiceScriptActivity.LOG_TAG, "canceling");
            final AlarmManager am = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent());
        }
    }

    /**
     * Returns true only if some running process has foreground importance and a name equal to this
     * package name. A null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) choiceScriptActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.v(choiceScriptActivity.LOG_TAG, "Null process list");
            return false;
        }
        final String packageName = choiceScriptActivity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
