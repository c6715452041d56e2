/*
 * Handles the complete, snooze and snooze-fire actions broadcast for task notifications. Every
 * string extra except google.message_id goes into the data map, and that map plus the message id
 * is resolved into a notification key that identifies the snooze alarm. Completing queues a
 * pending completion for today, refreshes through WorkoutBackgroundBridge and cancels the snooze
 * alarm for that key. Snoozing schedules that alarm, and snooze-fire passes the data to
 * FloatingTaskOverlayController.showReminder.
 */
package app.lanrenix

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.lanrenix.adhd.R
import java.time.LocalDate
import unnamed.FloatingTaskOverlayController
import unnamed.PendingCompletion
import unnamed.TaskCompletionCoordinator
import unnamed.TaskOverlayScheduler
import unnamed.WorkoutBackgroundBridge

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val extras = intent.extras
        val data: Map<String, String> =
            if (extras == null) {
                emptyMap()
            } else {
                // Extras that are not strings are dropped, since getString returns null for them;
                // the message id is read separately below.
                extras.keySet()
                    .filter { it != "google.message_id" }
                    .mapNotNull { key -> extras.getString(key)?.let { value -> key to value } }
                    .toMap()
            }
        val messageId = intent.getStringExtra("google.message_id")
        val (resolvedKey, notificationId) = FloatingTaskOverlayController.resolveNotification(messageId, data)
        // With no resolved key the numeric id is used as text, so id 42 gives key "42". Scheduling
        // and cancelling both build the snooze PendingIntent from this key.
        val notificationKey = resolvedKey ?: notificationId.toString()

        when (intent.action) {
            "app.lanrenix.NOTIFICATION_COMPLETE" -> {
                // Without entry_id the receiver returns at once, so nothing is recorded, cancelled
                // or shown.
                val entryId =
                    data["entry_id"]
                        ?: return
                // Appends to the saved list rather than replacing it, so earlier completions still
                // waiting to be processed are kept. completedDay is the device's local date in
                // yyyy-MM-dd form.
                val pending = TaskCompletionCoordinator.loadPending(context).toMutableList()
                pending.add(
                    PendingCompletion(
                        entryId = entryId,
                        completedDay = LocalDate.now().toString(),
                        resumeAt = null,
                        requestedBy = "notification_action",
                    ),
                )
                TaskCompletionCoordinator.savePending(context, pending)
                WorkoutBackgroundBridge.refresh(context)
                // Drops any pending snooze alarm built for the same notification key.
                context.getSystemService(AlarmManager::class.java)
                    ?.cancel(TaskOverlayScheduler.buildSnoozePendingIntent(context, notificationKey, null))
                // One of three messages is picked at random each time.
                val feedbackMessage =
                    listOf(
                        R.string.widget_task_complete_toast_1,
                        R.string.widget_task_complete_toast_2,
                        R.string.widget_task_complete_toast_3,
                    ).random()
                FloatingTaskOverlayController.showFeedback(
                    context,
                    messageId,
                    context.getString(feedbackMessage),
                    data,
                )
            }
            "app.lanrenix.NOTIFICATION_SNOOZE" -> {
                // With no AlarmManager the snooze is dropped and no feedback is shown. setWindow
                // lets the system deliver the alarm anywhere in the window, and RTC_WAKEUP wakes
                // the device.
                val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
                // Fire again in three hours, within a ten-minute window.
                alarmManager.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10800000L,
                    600000L,
                    TaskOverlayScheduler.buildSnoozePendingIntent(context, notificationKey, intent),
                )
                val feedbackMessage =
                    listOf(
                        R.string.notification_task_snoozed,
                        R.string.notification_task_snoozed_2,
                        R.string.notification_task_snoozed_3,
                    ).random()
                FloatingTaskOverlayController.showFeedback(
                    context,
                    messageId,
                    context.getString(feedbackMessage),
                    data,
                )
            }
            "app.lanrenix.NOTIFICATION_SNOOZE_FIRE" -> {
                // Only the data map and message id are passed on; nothing is scheduled or
                // cancelled here.
                FloatingTaskOverlayController.showReminder(context, data, messageId)
            }
        }
    }
}
