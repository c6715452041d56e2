package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.lanrenix.MainActivity
import app.lanrenix.NotificationActionReceiver
import app.lanrenix.adhd.R

private fun Context.notifications() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** Cancels the app's notifications. */
class AppNotificationNotifier(private val context: Context) {
    fun cancel(id: Int, tag: String?) {
        context.notifications().cancel(tag, id)
    }
}

/**
 * The task reminder: a notification whose Complete and Snooze actions go to
 * NotificationActionReceiver, and the feedback those actions give.
 */
object FloatingTaskOverlayController {
    private const val CHANNEL_ID = "task_reminders"

    /** The notification's tag and id: "notification_key" or the message id, and "notification_id" or the key's hash. */
    fun resolveNotification(messageId: String?, data: Map<String, String>): Pair<String?, Int> {
        val key = data["notification_key"] ?: messageId
        return key to (data["notification_id"]?.toIntOrNull() ?: key?.hashCode() ?: 0)
    }

    /** Shows [message] and puts it in place of the reminder if that is still showing. */
    fun showFeedback(context: Context, messageId: String?, message: String, data: Map<String, String>) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        val (key, id) = resolveNotification(messageId, data)
        val manager = context.notifications()
        if (manager.activeNotifications.any { it.tag == key && it.id == id }) {
            manager.notify(key, id, builder(context, data).setContentText(message).setTimeoutAfter(4000L).build())
        }
    }

    /** Posts the reminder for [data]; tapping it opens MainActivity, which cancels it. */
    fun showReminder(context: Context, data: Map<String, String>, messageId: String?) {
        val (key, id) = resolveNotification(messageId, data)
        val open = Intent(context, MainActivity::class.java).apply {
            data.forEach { (k, v) -> putExtra(k, v) }
            putExtra("notification_id", id)
            putExtra("notification_tag", key)
        }
        fun action(name: String, label: Int): Notification.Action {
            val intent = Intent(context, NotificationActionReceiver::class.java).setAction("app.lanrenix.$name").apply {
                data.forEach { (k, v) -> putExtra(k, v) }
                messageId?.let { putExtra("google.message_id", it) }
            }
            val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return Notification.Action.Builder(null, context.getString(label), pending).build()
        }
        val notification = builder(context, data)
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(action("NOTIFICATION_COMPLETE", R.string.notification_action_complete))
            .addAction(action("NOTIFICATION_SNOOZE", R.string.notification_action_snooze))
            .build()
        context.notifications().notify(key, id, notification)
    }

    private fun builder(context: Context, data: Map<String, String>): Notification.Builder {
        val manager = context.notifications()
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_tasks), NotificationManager.IMPORTANCE_HIGH),
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
    }
}

object TaskOverlayScheduler {
    /**
     * The snooze alarm's broadcast for [notificationKey] (the request code), carrying [source]'s extras.
     * The same key always gives an equal PendingIntent, so a later set or cancel replaces it.
     */
    fun buildSnoozePendingIntent(context: Context, notificationKey: String, source: Intent?): PendingIntent {
        val intent = Intent(context, NotificationActionReceiver::class.java).setAction("app.lanrenix.NOTIFICATION_SNOOZE_FIRE")
        source?.extras?.let { intent.putExtras(it) }
        return PendingIntent.getBroadcast(
            context,
            notificationKey.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}

/** Completions tapped outside the app, kept in the widget store until Dart consumes them. */
object TaskCompletionCoordinator {
    fun loadPending(context: Context): List<PendingCompletion> = WidgetStateStore.loadPendingCompletions(context)

    fun savePending(context: Context, pending: List<PendingCompletion>) =
        WidgetStateStore.savePendingCompletions(context, pending)
}
