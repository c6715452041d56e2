// Stand-in for the Amazon Appstore SDK's PurchasingService and PurchasingListener: it records the registered
// listener and never answers with a purchase (nothing is ever granted).
package com.amazon.device.iap

import android.content.Context

/** Receives the service's responses; the stand-in sends none. */
interface PurchasingListener

object PurchasingService {
    @Volatile
    var listener: PurchasingListener? = null
        private set

    fun registerListener(@Suppress("UNUSED_PARAMETER") context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    /** Asks for the purchases made so far and returns the request id; no answer ever comes. */
    fun getPurchaseUpdates(@Suppress("UNUSED_PARAMETER") reset: Boolean): String = java.util.UUID.randomUUID().toString()
}
