/*
 * A printed walkthrough of MainActivity's channels. It starts the activity from a widget open-task
 * intent, then plays Dart's side by sending method calls through the messenger and printing each
 * reply. Between calls it delivers a widget text intent and a notification tap carrying a
 * RemoteInput reply. Finally it lists every call the activity pushed to Dart, answers the last
 * with success and reads the notification action again.
 */
package app.lanrenix

import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: starts MainActivity in the Flutter stand-in and plays Dart's part. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        fun widget(action: String) = Intent(context, MainActivity::class.java).setAction("app.lanrenix.$action")
        val controller = Robolectric.buildActivity(MainActivity::class.java, widget("WIDGET_OPEN_TASK").putExtra("entryId", "e1")).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        println("channels with handlers: ${messenger.handlers.keys}")
        // The first read returns the open_task action held from the launching intent.
        println("getPendingWidgetAction -> ${messenger.send(MainActivity.WIDGET_CHANNEL, "getPendingWidgetAction")}")

        // Intents arriving after launch are pushed to Dart and show up in outgoing.
        controller.newIntent(widget("WIDGET_TEXT").putExtra("text", "Buy milk"))
        val tap = Intent(context, MainActivity::class.java).putExtra("notification_id", 7).putExtra("notification_action", "reply")
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder("reply_text").build()), tap, Bundle().apply { putCharSequence("reply_text", "on it") },
        )
        controller.newIntent(tap)
        println("getNotificationAction -> ${messenger.send(MainActivity.NOTIFICATION_ACTIONS_CHANNEL, "getNotificationAction")}")
        println("getRegionalFormat -> ${messenger.send(MainActivity.REGIONAL_FORMAT_CHANNEL, "getRegionalFormat")}")
        println("isDeviceSecure -> ${messenger.send("app.lanrenix/app_lock", "isDeviceSecure")}")
        println("getAdhdTaskWidgetState -> ${messenger.send(MainActivity.WIDGET_CHANNEL, "getAdhdTaskWidgetState")}")
        messenger.outgoing.forEach { println("reached Dart: $it") }
        // The safe call skips a last call that has no reply callback.
        messenger.outgoing.last().reply?.success(null)
        println("after Dart answered, getNotificationAction -> ${messenger.send(MainActivity.NOTIFICATION_ACTIONS_CHANNEL, "getNotificationAction")}")
        controller.pause().stop().destroy()
    }
}
