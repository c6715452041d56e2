/*
 * Hosts the Flutter UI and passes Android intents to Dart over method channels.
 * configureFlutterEngine registers plugins and one channel per feature, keeping the widget and
 * notification-action channels in fields so handleIntent can push events to Dart. If a widget
 * event arrives before the widget channel exists, it is parked in pendingWidgetAction instead.
 * handleIntent runs from onCreate on a fresh start and from onNewIntent, so both kinds of intent
 * take the same path. findShareTarget and getShareUri probe the package manager and the file
 * provider authorities for sharing.
 */
package app.lanrenix

import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import java.io.File
import unnamed.AppLockChannel
import unnamed.AppNotificationNotifier
import unnamed.FileProvider
import unnamed.FlutterEngine
import unnamed.FlutterFragment
import unnamed.FlutterFragmentActivity
import unnamed.MainActivityCallHandler
import unnamed.MethodCallHandlerAdapter
import unnamed.MethodChannel
import unnamed.NotificationActionResult
import unnamed.PluginRegistrant
import unnamed.WorkoutBackgroundBridge

class MainActivity : FlutterFragmentActivity() {

    /**
     * Set in configureFlutterEngine; while it is still null, handleIntent stores widget events in
     * pendingWidgetAction instead of sending them.
     */
    var widgetChannel: MethodChannel? = null
    var notificationActionChannel: MethodChannel? = null
    /**
     * Holds only the latest widget event received while widgetChannel was null, because each new
     * one overwrites it.
     */
    var pendingWidgetAction: Map<String, Any?>? = null
    /**
     * The last notification action map handed to Dart, including any inline reply text.
     */
    var notificationAction: Map<String, Any?>? = null
    val summaryShareTag = "SummaryShare"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Falls back to looking the fragment up by its tag when flutterFragment is null; with no
        // fragment found, plugins are always registered.
        val fragment =
            flutterFragment
                ?: supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?
        // Plugins are registered here unless the fragment reports an injected engine.
        if (fragment == null || !fragment.delegate.engineInjected) {
            PluginRegistrant.register(flutterEngine)
        }
        // Every channel below is created on this engine's messenger, so they are bound to the
        // engine passed in and are recreated for each new engine.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "app.lanrenix/app_lock").setMethodCallHandler(MethodCallHandlerAdapter(AppLockChannel(this), 3))

        // Kept in a shared static field so code outside this activity can reach Dart;
        // cleanUpFlutterEngine sets it back to null when the engine is torn down.
        WorkoutBackgroundBridge.channel = MethodChannel(messenger, "app.lanrenix/widget_background")

        // Each of the five channels gets its own MainActivityCallHandler backed by this activity,
        // told apart only by the integer passed in.
        widgetChannel = MethodChannel(messenger, WIDGET_CHANNEL).also { channel ->
            channel.setMethodCallHandler(MainActivityCallHandler(this, 0))
        }

        notificationActionChannel = MethodChannel(messenger, NOTIFICATION_ACTIONS_CHANNEL).also { channel ->
            channel.setMethodCallHandler(MainActivityCallHandler(this, 1))
        }

        MethodChannel(messenger, SUMMARY_SHARE_CHANNEL).setMethodCallHandler(MainActivityCallHandler(this, 2))

        MethodChannel(messenger, AUDIO_ENCODER_CHANNEL).setMethodCallHandler(MainActivityCallHandler(this, 3))

        MethodChannel(messenger, REGIONAL_FORMAT_CHANNEL).setMethodCallHandler(MainActivityCallHandler(this, 4))
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        WorkoutBackgroundBridge.channel = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being restored, and skipping the intent then
        // avoids acting on the same launch intent twice.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        val notificationExtras = intent?.extras
        // Any intent carrying notification_id dismisses that notification, with the optional
        // notification_tag, before the widget and notification-action checks run.
        if (notificationExtras != null && notificationExtras.containsKey("notification_id")) {
            AppNotificationNotifier(this).cancel(
                notificationExtras.getInt("notification_id"),
                notificationExtras.getString("notification_tag"),
            )
        }

        val action = intent?.action
        // ACTION_ASSIST is accepted alongside the widget actions and maps to the same voice action
        // as WIDGET_VOICE.
        if (intent != null &&
            action != null &&
            action in setOf(
                "app.lanrenix.WIDGET_TEXT",
                "app.lanrenix.WIDGET_PHOTO",
                "app.lanrenix.WIDGET_VOICE",
                "app.lanrenix.WIDGET_TASK_NEXT",
                "app.lanrenix.WIDGET_OPEN_ENTRIES_LIST",
                "app.lanrenix.WIDGET_QUICK_ADD",
                "app.lanrenix.WIDGET_OPEN_TASK",
                "app.lanrenix.WIDGET_TASK_START",
                "app.lanrenix.WIDGET_TASK_COMPLETE",
                Intent.ACTION_ASSIST,
            )
        ) {
            val actionName = when (intent.action) {
                "app.lanrenix.WIDGET_TEXT" -> "text"
                "app.lanrenix.WIDGET_PHOTO" -> "photo"
                "app.lanrenix.WIDGET_VOICE", Intent.ACTION_ASSIST -> "voice"
                "app.lanrenix.WIDGET_TASK_NEXT" -> "task_next"
                "app.lanrenix.WIDGET_OPEN_ENTRIES_LIST" -> "open_entries_list"
                "app.lanrenix.WIDGET_QUICK_ADD" -> "quick_add"
                "app.lanrenix.WIDGET_OPEN_TASK" -> "open_task"
                "app.lanrenix.WIDGET_TASK_START" -> "start_task"
                "app.lanrenix.WIDGET_TASK_COMPLETE" -> "task_complete"
                else -> null
            }
            // Builds a map with action and arguments; for example WIDGET_OPEN_TASK with one extra
            // yields action open_task and arguments holding that extra. Extras with null values
            // are dropped, and assist intents always send empty arguments.
            val args = actionName?.let {
                val arguments = linkedMapOf<String, Any>()
                if (intent.action != Intent.ACTION_ASSIST) {
                    val widgetExtras = intent.extras
                    widgetExtras?.keySet()?.forEach { key ->
                        widgetExtras.get(key)?.let { value -> arguments[key] = value }
                    }
                }
                mapOf("action" to it, "arguments" to arguments)
            }
            if (args != null) {
                // Deliver right away if the channel is ready, otherwise keep it for later.
                val channel = widgetChannel
                if (channel != null) {
                    channel.invokeMethod("widgetAction", args, null)
                } else {
                    pendingWidgetAction = args
                }
                // Replaces the stored intent with a plain launcher intent, so later reads of
                // getIntent no longer carry the widget action. The local intent is unchanged, so
                // the notification check below still sees its extras.
                setIntent(Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }

        // A notification action is recognised by the notification_action extra, not by
        // intent.action, so it can ride on any intent reaching this method.
        val extras = intent?.extras
        if (intent != null && extras != null) {
            val actionValue = extras.getString("notification_action")
            if (actionValue != null) {
                val args = linkedMapOf<String, Any>("action" to actionValue)
                // Every other non-null extra is copied next to action; for example, extras
                // notification_action=snooze and id=7 give the map action=snooze, id=7.
                extras.keySet().forEach { key ->
                    if (key != "notification_action") {
                        extras.get(key)?.let { value -> args[key] = value }
                    }
                }
                // Inline reply text comes from RemoteInput results, not from the extras, and is
                // added under reply_text only when present.
                RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply_text")?.toString()?.let {
                    args["reply_text"] = it
                }
                notificationAction = args
                // If the channel is not set up yet, nothing is sent and the map survives only in
                // notificationAction.
                notificationActionChannel?.invokeMethod("onNotificationAction", args, NotificationActionResult(this, args))
                // Emptying the extras stops a repeat call with this same intent from firing the
                // action, or cancelling the notification, again.
                intent.replaceExtras(Bundle())
            }
        }
    }

    /**
     * Returns the first installed package and built intent that resolves to an activity. Packages
     * are checked in list order, and within each package composerActivities in order. Returns null
     * when nothing resolves, and calls buildIntent once for each pair it tries.
     */
    fun findShareTarget(buildIntent: (packageName: String, componentName: String) -> Intent): Pair<String, Intent>? {
        val installedPackages =
            twitterPackages.filter { packageName ->
                try {
                    // Only NameNotFoundException counts as not installed; any other exception
                    // propagates to the caller.
                    packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
            }
        installedPackages.forEach { installedPackage ->
            composerActivities.forEach { componentName ->
                val intent = buildIntent(installedPackage, componentName)
                if (packageManager.resolveActivity(intent, 0) != null) {
                    return installedPackage to intent
                }
            }
        }
        return null
    }

    // Tries each known provider authority in turn.
    fun getShareUri(file: File): Uri? {
        // The first authority that yields a URI wins. An IllegalArgumentException from one
        // authority moves on to the next, and the result is null if all of them throw.
        val providers =
            listOf(
                "${applicationContext.packageName}.flutter.share_provider",
                "${applicationContext.packageName}.flutter.image_provider",
                "${applicationContext.packageName}.fileprovider",
            )
        return providers.firstNotNullOfOrNull { authority ->
            try {
                FileProvider.getUriForFile(this, authority, file)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }

    companion object {
        const val WIDGET_CHANNEL = "app.lanrenix/widget"
        const val NOTIFICATION_ACTIONS_CHANNEL = "app.lanrenix/notification_actions"
        const val SUMMARY_SHARE_CHANNEL = "app.lanrenix/summary_share"
        const val AUDIO_ENCODER_CHANNEL = "app.lanrenix/audio_encoder"
        const val REGIONAL_FORMAT_CHANNEL = "app.lanrenix/regional_format"
        val instagramPackages = listOf(
            "com.instagram.android",
            "com.instagram.lite",
        )
        val twitterPackages = listOf(
            "com.twitter.android",
            "com.twitter.android.lite",
            "com.x.android",
        )
        /**
         * Activity class names tried within each installed package by findShareTarget.
         */
        val composerActivities = listOf(
            "com.twitter.composer.ComposerActivity",
            "com.twitter.android.composer.ComposerActivity",
        )
    }
}
