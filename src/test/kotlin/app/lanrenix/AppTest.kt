/*
 * Robolectric tests that start MainActivity and play Dart's side of its channels. Each test sends
 * method calls through the engine's binary messenger on channels under the app.lanrenix namespace.
 * It then checks the replies, the calls the activity pushed to Dart in outgoing, and shared
 * preferences, notifications, alarms, toasts and widget views. The helpers share the controller c,
 * so launch must run before anything reads a or m. broadcast drains the main looper, so receivers
 * have finished before a test asserts on their effects.
 */
package app.lanrenix

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.lanrenix.adhd.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import unnamed.WidgetStateStore
import unnamed.WorkoutBackgroundBridge

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ns = "app.lanrenix"
    /**
     * The same preferences file the widget state is kept in, so tests can plant corrupt or pending
     * data and check which keys remain.
     */
    private val prefs = app.getSharedPreferences("lanrenix_widget_state", 0)
    /**
     * Set by launch; reading a or m before any launch throws because the property is still
     * uninitialized.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    private val m get() = a.flutterEngine!!.dartExecutor.binaryMessenger
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Robolectric's record of the alarms scheduled so far, re-read on each access so counts
     * reflect the latest state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val consume = "consumePendingAdhdTaskCompletions"
    private val saveState = "saveAdhdTaskWidgetState"
    private val getState = "getAdhdTaskWidgetState"

    private fun main() = Intent(app, MainActivity::class.java)
    /**
     * setup drives the activity through create, start and resume, so channel handlers are in place
     * when this returns.
     */
    private fun launch(i: Intent = main()) { c = Robolectric.buildActivity(MainActivity::class.java, i).setup() }
    /**
     * Prefixes the namespace, so send("widget", ...) targets app.lanrenix/widget; the non-null
     * assertion fails the test if no reply record comes back.
     */
    private fun send(ch: String, method: String, args: Any? = null) = m.send("$ns/$ch", method, args)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun strings(vararg ids: Int) = ids.map(app::getString)
    /**
     * The action gets the notification prefix, so SNOOZE goes out as
     * app.lanrenix.NOTIFICATION_SNOOZE, addressed explicitly to NotificationActionReceiver; idle
     * then runs the delivery.
     */
    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        app.sendBroadcast(Intent(app, NotificationActionReceiver::class.java).setAction("$ns.NOTIFICATION_$action")
            .apply { extras.forEach { putExtra(it.first, it.second) } })
        idle()
    }

    @Test fun start() {
        launch()
        val own = listOf("app_lock", "widget", "notification_actions", "summary_share", "audio_encoder", "regional_format")
        val system = listOf("localization", "keyboard", "textinput", "platform_views", "processtext", "spellcheck").map { "flutter/$it" }
        val plugins = system + listOf("flutter.baseflow.com/geocoding", "dev.fluttercommunity.plus/share")
        // A normal launch registers fourteen channels: six Flutter system channels, two plugin
        // channels and six of the app's own.
        assertEquals((plugins + own.map { "$ns/$it" }).toSet(), m.handlers.keys)
        // The background refresh channel is kept by WorkoutBackgroundBridge outside the engine's
        // handler map, and destroying the activity clears it.
        assertEquals("$ns/widget_background", WorkoutBackgroundBridge.channel!!.name)
        c.destroy()
        assertNull(WorkoutBackgroundBridge.channel)
        c = Robolectric.buildActivity(MainActivity::class.java, main()).create()
        // Marking the engine as injected before start leaves out the two plugin channels, so
        // twelve handlers remain.
        a.flutterFragment!!.delegate.engineInjected = true
        c.start()
        assertEquals(own.size + system.size, m.handlers.size)
    }

    @Test fun widgetLaunch() {
        launch(main().setAction("$ns.WIDGET_OPEN_TASK").putExtra("entryId", "e1"))
        // The widget action is taken off the launch intent, which is rewritten to ACTION_MAIN, and
        // held for Dart to pull once; the second read is null.
        assertEquals(Intent.ACTION_MAIN, a.intent.action)
        assertEquals(mapOf("action" to "open_task", "arguments" to mapOf("entryId" to "e1")), send("widget", "getPendingWidgetAction").value)
        assertNull(send("widget", "getPendingWidgetAction").value)
        // Once running, a new intent is pushed to Dart instead: ACTION_ASSIST becomes a voice
        // action with empty arguments, and the entryId extra is not carried.
        c.newIntent(Intent(Intent.ACTION_ASSIST).putExtra("entryId", "e1"))
        val out = m.outgoing.last()
        assertEquals(listOf("$ns/widget", "widgetAction", mapOf("action" to "voice", "arguments" to emptyMap<String, Any>())),
            listOf(out.channel, out.method, out.arguments))
    }

    @Test fun notificationTap() {
        // Each tap carries notification id 7, tag k, the reply action and a RemoteInput result
        // with reply_text set to hi.
        fun tap() = main().putExtra("notification_id", 7).putExtra("notification_tag", "k").putExtra("notification_action", "reply").also {
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply_text").build()), it, Bundle().apply { putCharSequence("reply_text", "hi") })
        }
        nm.notify("k", 7, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_popup_reminder).build())
        launch(tap())
        // Launching from the tap cancels the posted notification with the same tag and id.
        assertEquals(0, nm.activeNotifications.size)
        // On a cold start nothing is pushed to Dart and the intent's extras are cleared; Dart
        // pulls the action instead.
        assertTrue(a.intent.extras!!.isEmpty && m.outgoing.isEmpty())
        val args = send("notification_actions", "getNotificationAction").value as Map<*, *>
        assertEquals(listOf("reply", "hi", 7, "k"), listOf("action", "reply_text", "notification_id", "notification_tag").map(args::get))
        // A second tap while running is pushed to Dart; the action stays in notificationAction
        // while Dart replies with an error and is cleared only after a success reply.
        c.newIntent(tap())
        val reply = m.outgoing.last().reply!!
        reply.error("e", null, null)
        assertEquals(args, a.notificationAction)
        reply.success(null)
        assertNull(a.notificationAction)
    }

    @Test fun widgetChannel() {
        launch()
        val colors = "widget_accent_colors"
        assertEquals("invalid_args", send("widget", saveState, "x").errorCode)
        assertNull(send("widget", getState).value)
        val state = mapOf("currentIndex" to 0, "tasks" to listOf(mapOf("entryId" to "a")))
        send("widget", saveState, state)
        assertEquals(state, send("widget", getState).value)
        // A stored value that is not valid JSON must still get exactly one reply rather than none.
        prefs.edit().putString("adhd_task_widget_state", "{").commit()
        assertEquals(1, send("widget", getState).answers)
        send("widget", "clearAdhdTaskWidgetState")
        send("widget", "saveWidgetAccentColors", mapOf("bg" to 1))
        // Clearing removes the task state, and the accent colors are stored under one key, so that
        // key is all that is left.
        assertEquals(setOf(colors), prefs.all.keys)
        prefs.edit().putString("adhd_task_widget_pending_completions", """[{"entryId":"e"}]""").commit()
        val done = mapOf("entryId" to "e", "scheduledDateLocalIso" to null, "occurrenceIndex" to null, "source" to null)
        // Pending completions are handed over once: missing fields come back as null and the
        // second consume returns an empty list.
        assertEquals(listOf(listOf(done), emptyList<Any>()), List(2) { send("widget", consume).value })
        assertTrue(send("widget", "nope").notImplemented)
    }

    @Test fun share() {
        launch()
        val x = MainActivity.twitterPackages[2]
        listOf(MainActivity.twitterPackages[0], x, MainActivity.instagramPackages[0])
            .forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        val composer = ComponentName(x, MainActivity.composerActivities[0])
        shadowOf(app.packageManager).addActivityIfNotPresent(composer)
        shadowOf(app.packageManager).addIntentFilterForActivity(composer, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        val args = mapOf("path" to File(app.cacheDir, "s.png").apply { writeText("x") }.path, "text" to "t")
        assertEquals(x, send("summary_share", "shareToTwitter", args).value)
        val uri = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image goes out as a content URI from the app's file provider under its cache path,
        // and reading it back yields the file's text.
        assertEquals("content://app.lanrenix.adhd.fileprovider/cache/s.png", uri.toString())
        assertEquals("x", app.contentResolver.openInputStream(uri)!!.reader().readText())
        // Instagram is installed but has no activity taking the share, so the reply is false.
        assertEquals(false, send("summary_share", "shareToInstagram", args).value)
    }

    @Test fun systemChannels() {
        launch()
        fun sys(ch: String, method: String, args: Any? = null) = m.send("flutter/$ch", method, args)!!
        // KEYCODE_A with scan code 30; the keyboard state maps the pressed scan code to the key
        // code, 29 for KEYCODE_A.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30))
        assertEquals(mapOf(30L to 29L), sys("keyboard", "getKeyboardState").value)
        sys("textinput", "TextInput.setClient", JSONArray("[1, {inputType: {name: 'TextInputType.text'}}]"))
        sys("textinput", "TextInput.show")
        // Setting a client and then showing the keyboard focuses the Flutter view and makes the
        // soft input visible.
        assertTrue(a.flutterEngine!!.flutterView.isFocused && shadowOf(a.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        assertTrue(sys("platform_views", "create", mapOf("id" to 1, "viewType" to "v", "direction" to 0)).errorMessage!!.contains("unregistered type: v"))
        val tool = ComponentName("p", "p.Tool")
        shadowOf(app.packageManager).addActivityIfNotPresent(tool)
        shadowOf(app.packageManager).addIntentFilterForActivity(tool, IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") })
        // Activities that handle ACTION_PROCESS_TEXT for text/plain are listed, keyed by class
        // name.
        assertEquals(setOf("p.Tool"), (sys("processtext", "ProcessText.queryTextActions").value as Map<*, *>).keys)
        assertEquals("error", sys("spellcheck", "SpellCheck.initiateSpellCheck", arrayListOf("en", "teh")).errorCode)
        assertEquals("error", sys("localization", "Localization.getStringResource", emptyMap<String, Any>()).errorCode)
    }

    @Test fun encodeWav() {
        launch()
        val pcm = File(app.cacheDir, "a.pcm").apply { writeBytes(byteArrayOf(1, 0, 2, 0)) }
        val wav = File(app.cacheDir, "a.wav").path
        val args = mapOf("pcmPath" to pcm.path, "wavPath" to wav, "sampleRate" to 16000, "channels" to 1)
        assertEquals(wav, send("audio_encoder", "encodeWav", args).value)
        val bytes = File(wav).readBytes()
        assertEquals(listOf("RIFF", "WAVE", "data"), listOf(0, 8, 36).map { String(bytes, it, 4) })
        // Four PCM bytes plus the 44-byte header give 48 bytes; offset 24 holds the sample rate,
        // little-endian.
        assertEquals(listOf(48, 16000), listOf(bytes.size, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(24)))
        pcm.delete()
        // With the input file deleted, the call fails with encode_failed.
        assertEquals("encode_failed", send("audio_encoder", "encodeWav", args).errorCode)
    }

    @Test @Config(qualifiers = "de-rDE") fun regionalFormat() {
        // The 24-hour setting is stored before launch so the channel reads it; the German
        // qualifier sets the locale and the comma separator.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        launch()
        assertEquals(mapOf("locale" to "de-DE", "uses24HourClock" to true, "firstDayOfWeek" to 1, "decimalSeparator" to ","),
            send("regional_format", "getRegionalFormat").value)
    }

    @Test fun appLock() {
        launch()
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        assertEquals(true, send("app_lock", "isDeviceSecure").value)
        send("app_lock", "setSecureScreen", mapOf("enabled" to true))
        assertTrue(a.window.attributes.flags and FLAG_SECURE != 0)
    }

    @Test fun widgetRules() {
        launch()
        widgets.createWidget(AdhdTodayTasksWidgetProvider::class.java, R.layout.widget)
        // Three animations: d with no removal time, c with an empty task key, and a, due at
        // Long.MAX_VALUE, which never comes.
        prefs.edit().putString("adhd_today_pending_animations",
            """[{"entryId":"d"},{"entryId":"c","widgetTaskKey":""},{"entryId":"a","removeAtMs":${Long.MAX_VALUE}}]""").commit()
        send("widget", saveState, mapOf("currentIndex" to 3, "tasks" to "abcd".map { mapOf("entryId" to "$it") }))
        idle()
        val state = send("widget", getState).value as Map<*, *>
        // Saving four tasks at index 3 leaves tasks a and b, with the index moved to 1, the last
        // one left. hasCompletedToday becomes true and there is no sleep window end.
        assertEquals(listOf(1, true, null), listOf("currentIndex", "hasCompletedToday", "sleepWindowEndMinutes").map(state::get))
        assertEquals(listOf("a", "b"), (state["tasks"] as List<*>).map { (it as Map<*, *>)["entryId"] })
        // Only a's animation, still in the future, remains; those for c and d are gone along with
        // their tasks.
        assertEquals(1, JSONArray(prefs.getString("adhd_today_pending_animations", null)).length())
        val updated = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        // Update broadcasts after a save go only to the today-tasks provider, the one widget
        // created here.
        assertEquals(setOf(ComponentName(app, AdhdTodayTasksWidgetProvider::class.java)), updated.map { it.component }.toSet())
    }

    @Test fun widgetProviders() {
        launch()
        send("widget", saveState, mapOf("tasks" to listOf(mapOf("entryId" to "a", "title" to "T", "emoji" to "🙂"))))
        // Each provider's widget is created and rendered, its title checked and its first button
        // clicked; the activity it starts is fed back through newIntent so the click reaches Dart.
        listOf(
            Triple(QuickEntryWidgetProvider::class.java, app.getString(R.string.app_name), "text"),
            Triple(AdhdTaskWidgetProvider::class.java, "🙂 T", "task_next"),
            Triple(AdhdTodayTasksWidgetProvider::class.java, "🙂 T", "open_task"),
        ).forEach { (provider, title, action) ->
            val view = widgets.getViewFor(widgets.createWidget(provider, R.layout.widget))
            assertEquals(title, view.findViewById<TextView>(R.id.widget_title)!!.text.toString())
            view.findViewById<View>(R.id.widget_button_1)!!.performClick()
            c.newIntent(shadowOf(app).nextStartedActivity)
            val args = m.outgoing.last().arguments as Map<*, *>
            // The quick entry widget sends text with no entryId; the task widgets send task_next
            // or open_task for task a.
            assertEquals(listOf(action, if (action == "text") null else "a"), listOf(args["action"], (args["arguments"] as Map<*, *>)["entryId"]))
        }
    }

    @Test fun complete() {
        launch()
        broadcast("SNOOZE", "notification_key" to "k")
        broadcast("COMPLETE", "notification_key" to "k")
        // Neither call names an entry; afterwards one alarm is scheduled and one toast has been
        // shown.
        assertEquals(listOf(1, 1), listOf(alarms.size, ShadowToast.shownToastCount()))
        broadcast("COMPLETE", "notification_key" to "k", "entry_id" to "e")
        // Completing with an entry id cancels the scheduled alarm.
        assertEquals(0, alarms.size)
        assertTrue(ShadowToast.getTextOfLatestToast() in strings(R.string.widget_task_complete_toast_1, R.string.widget_task_complete_toast_2, R.string.widget_task_complete_toast_3))
        // The completion is dated today and tagged notification_action as its source; afterwards
        // the background channel is asked to refresh.
        val done = mapOf("entryId" to "e", "scheduledDateLocalIso" to LocalDate.now().toString(), "occurrenceIndex" to null, "source" to "notification_action")
        assertEquals(listOf(done), send("widget", consume).value)
        assertEquals(listOf("$ns/widget_background", "refresh"), m.outgoing.last().run { listOf(channel, method) })
    }

    @Test fun snooze() {
        launch()
        val now = System.currentTimeMillis()
        broadcast("SNOOZE", "notification_key" to "k", "entry_id" to "e", "google.message_id" to "m")
        val alarm = alarms.single()
        // A wake-up alarm with a ten-minute window (600000 ms), set three hours ahead (10800000
        // ms), with up to a minute of slack for test run time.
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, 600000L), listOf(alarm.type, alarm.windowLengthMs))
        assertTrue(alarm.triggerAtTime - now - 10800000L in 0..60000)
        val fire = shadowOf(alarm.operation).savedIntent
        // The firing intent carries over the message id and entry id from the snooze broadcast.
        assertEquals(listOf("$ns.NOTIFICATION_SNOOZE_FIRE", "m", "e"), listOf(fire.action, fire.getStringExtra("google.message_id"), fire.getStringExtra("entry_id")))
        assertTrue(ShadowToast.getTextOfLatestToast() in strings(R.string.notification_task_snoozed, R.string.notification_task_snoozed_2, R.string.notification_task_snoozed_3))
        // Firing the alarm reposts the notification; sending each of its actions then leaves one
        // pending completion and one scheduled alarm.
        alarm.operation!!.send()
        idle()
        nm.activeNotifications.single().notification.actions.forEach { it.actionIntent.send(); idle() }
        assertEquals(1, (send("widget", consume).value as List<*>).size)
        assertEquals(1, alarms.size)
    }

    @Test fun emojiConfig() {
        assertNull(WidgetStateStore.createEmojiConfig(app))
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "p"; signatures = arrayOf(Signature("0102")); applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        })
        pm.addOrUpdateProvider(ProviderInfo().apply { authority = "emoji"; packageName = "p"; name = "P" })
        pm.addIntentFilterForProvider(ComponentName("p", "P"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        // A system package that offers the font-loading provider yields a request naming its
        // authority, its package and the font query.
        val request = WidgetStateStore.createEmojiConfig(app)!!.loader.request
        assertEquals(listOf("emoji", "p", "emojicompat-emoji-font"), listOf(request.providerAuthority, request.providerPackage, request.query))
        // The certificate is the signature's hex string 0102 as the bytes 1 and 2.
        assertArrayEquals(byteArrayOf(1, 2), request.certificates.single().single())
    }
}
