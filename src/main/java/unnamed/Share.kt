package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.util.concurrent.atomic.AtomicBoolean

// The share plugin behind `dev.fluttercommunity.plus/share` (MultiRoleHandler role 23).

/** Opens the share sheet for text; the chosen target comes back through [manager]. */
class ShareHandler(private val context: Context, private val activity: Activity?, private val manager: ShareResultManager) {
    fun share(arguments: Map<*, *>) {
        val title = arguments["title"] as String?
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
        (arguments["subject"] as String?)?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        title?.let { send.putExtra(Intent.EXTRA_TITLE, it) }
        val chosen = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, SharePlusPendingIntent::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val chooser = Intent.createChooser(send, title, chosen.intentSender)
        if (activity != null) {
            activity.startActivityForResult(chooser, ShareResultManager.REQUEST_CODE)
        } else {
            // Without an activity no result comes back, so the reply is answered at once.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            manager.answer(ShareResultManager.UNAVAILABLE)
        }
    }
}

/** Keeps the reply of the share in progress and answers it when the share sheet closes. */
class ShareResultManager {
    val completed = AtomicBoolean(true)
    var pendingReply: ChannelReplyImpl? = null

    /** The activity-result listener: the share sheet's result answers with the chosen target ("" if none). */
    fun onActivityResult(requestCode: Int, @Suppress("UNUSED_PARAMETER") resultCode: Int, @Suppress("UNUSED_PARAMETER") data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        answer(SharePlusPendingIntent.result)
        return true
    }

    fun answer(value: String) {
        if (completed.compareAndSet(false, true)) {
            pendingReply?.success(value)
            pendingReply = null
        }
    }

    companion object {
        const val REQUEST_CODE = 0x5873
        const val UNAVAILABLE = "dev.fluttercommunity.plus/share/unavailable"
    }
}
