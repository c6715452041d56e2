// Stand-in for the Amazon Appstore SDK's PurchasingService and PurchasingListener: it records the registered
// listener and the purchase-update requests, and never answers with a purchase (nothing is ever granted).
package com.amazon.device.iap

import android.content.Context

/** Receives the service's responses; the stand-in sends none. */
interface PurchasingListener

object PurchasingService {
    @Volatile
    var listener: PurchasingListener? = null
        private set

    @Volatile
    var context: Context? = null
        private set

    /** Ids of the purchase-update requests made; none is ever answered. */
    val purchaseUpdateRequests = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun registerListener(context: Context, listener: PurchasingListener) {
        this.context = context.applicationContext ?: context
        this.listener = listener
    }

    fun getPurchaseUpdates(reset: Boolean): String =
        java.util.UUID.randomUUID().toString().also { purchaseUpdateRequests.add(it) }
}
