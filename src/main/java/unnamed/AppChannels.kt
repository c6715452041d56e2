package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.util.Log
import android.view.WindowManager
import app.lanrenix.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormatSymbols
import java.util.Calendar

/**
 * MainActivity's channels, by [kind]: 0 widget, 1 notification actions, 2 summary share, 3 audio
 * encoder, 4 regional format. Methods a kind does not know answer not implemented.
 */
class MainActivityCallHandler(private val activity: MainActivity, private val kind: Int) : ChannelHandler {
    override fun onMethodCall(call: ChannelCall, result: ReplyHandler) {
        when {
            kind == 0 && WidgetStateStore.handleMethodCall(activity, call, result) -> Unit
            // The widget launch that came before the channel existed; read once.
            kind == 0 && call.method == "getPendingWidgetAction" -> {
                val action = activity.pendingWidgetAction
                activity.pendingWidgetAction = null
                result.success(action)
            }
            // The latest notification action, kept until Dart has handled it; read once.
            kind == 1 && call.method == "getNotificationAction" -> {
                val action = activity.notificationAction
                activity.notificationAction = null
                result.success(action)
            }
            kind == 2 && call.method == "shareToTwitter" -> share(call, result, instagram = false)
            kind == 2 && call.method == "shareToInstagram" -> share(call, result, instagram = true)
            kind == 3 && call.method == "encodeWav" -> encodeWav(call, result)
            kind == 4 && call.method == "getRegionalFormat" -> result.success(regionalFormat())
            else -> result.notImplemented()
        }
    }

    /** Shares the file at "path" (with "text" for X/Twitter); answers the package that got it, or false. */
    private fun share(call: ChannelCall, result: ReplyHandler, instagram: Boolean) {
        try {
            val uri = (call.argument("path") as? String)?.let { activity.getShareUri(File(it)) }
            if (uri == null) {
                Log.w(activity.summaryShareTag, "No shareable uri for ${call.argument("path")}")
                result.error("share_failed", "File cannot be shared", null)
                return
            }
            val text = call.argument("text") as? String
            fun send(packageName: String) = Intent(Intent.ACTION_SEND).setPackage(packageName).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { text?.let { putExtra(Intent.EXTRA_TEXT, it) } }
            val target = if (instagram) {
                MainActivity.instagramPackages.map { it to send(it) }.firstOrNull { activity.packageManager.resolveActivity(it.second, 0) != null }
            } else {
                activity.findShareTarget { packageName, componentName -> send(packageName).setClassName(packageName, componentName) }
            }
            if (target == null) {
                result.success(false)
                return
            }
            activity.startActivity(target.second)
            result.success(target.first)
        } catch (e: Exception) {
            Log.w(activity.summaryShareTag, "Share failed", e)
            result.error("share_failed", e.message, null)
        }
    }

    /** Wraps the 16-bit little-endian PCM file "pcmPath" in a WAV header at "wavPath". */
    private fun encodeWav(call: ChannelCall, result: ReplyHandler) {
        try {
            val pcm = File(call.argument("pcmPath") as String).readBytes()
            val wavPath = call.argument("wavPath") as String
            val sampleRate = (call.argument("sampleRate") as Number).toInt()
            val channels = (call.argument("channels") as Number).toInt()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
                putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
                putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
                put("data".toByteArray()).putInt(pcm.size)
            }
            File(wavPath).outputStream().use {
                it.write(header.array())
                it.write(pcm)
            }
            result.success(wavPath)
        } catch (e: Exception) {
            result.error("encode_failed", e.message, null)
        }
    }

    /** The device's formats; firstDayOfWeek counts as Dart does (1 = Monday, 7 = Sunday). */
    private fun regionalFormat(): Map<String, Any> {
        val locale = activity.resources.configuration.locales[0]
        return mapOf(
            "locale" to locale.toLanguageTag(),
            "uses24HourClock" to DateFormat.is24HourFormat(activity),
            "firstDayOfWeek" to (Calendar.getInstance(locale).firstDayOfWeek + 5) % 7 + 1,
            "decimalSeparator" to DecimalFormatSymbols.getInstance(locale).decimalSeparator.toString(),
        )
    }
}

/** Hands a channel's calls to the target that [kind] names; kind 3 is the app-lock channel. */
class MethodCallHandlerAdapter(private val target: AppLockChannel, private val kind: Int) : ChannelHandler {
    override fun onMethodCall(call: ChannelCall, result: ReplyHandler) {
        if (kind == 3) target.onMethodCall(call, result) else result.notImplemented()
    }
}

/** app.lanrenix/app_lock: whether the device has a secure lock, and hiding the screen from captures. */
class AppLockChannel(private val activity: Activity) {
    fun onMethodCall(call: ChannelCall, result: ReplyHandler) {
        when (call.method) {
            "isDeviceSecure" -> result.success((activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure)
            "setSecureScreen" -> {
                if (call.argument("enabled") == true) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}

/** Dart's answer to onNotificationAction: once handled, the kept action is dropped; otherwise it stays readable. */
class NotificationActionResult(private val activity: MainActivity, private val args: Map<String, Any?>) : ReplyHandler {
    override fun success(result: Any?) {
        if (activity.notificationAction === args) activity.notificationAction = null
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

    override fun notImplemented() {}
}

/** Tells the widgets, and Dart while an engine runs, that widget data changed in the background. */
object WorkoutBackgroundBridge {
    var channel: MethodChannel? = null

    fun refresh(context: Context) {
        WidgetStateStore.refreshWidgets(context)
        channel?.invokeMethod("refresh", null, null)
    }
}
