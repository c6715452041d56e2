// Stand-in for share_plus's SharePlusPendingIntent: the receiver that the share chooser calls back with
// the component the user picked; the share channel answers with it.
package dev.fluttercommunity.plus.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

class SharePlusPendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        result = chosen?.flattenToString() ?: ""
    }

    companion object {
        /** The flattened name of the chosen component, or "" when none was chosen yet. */
        var result = ""
    }
}
