package unnamed

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService

/** Told once the purchasing listener is registered, i.e. billing is connected. */
fun interface BillingReadyListener {
    fun notifyReady()
}

/** The app's Amazon purchasing listener; [SwitchRunnable] kind 2 registers it with the service once. */
class AmazonPurchasingHandler(val context: Context) : PurchasingListener {
    @Volatile
    var listenerRegistered = false

    /** Who waits for billing to connect; read and written under this handler's lock. */
    var stateListener: BillingReadyListener? = null
        get() = synchronized(this) { field }
        set(value) = synchronized(this) { field = value }

    /** The ids of the purchase-update queries sent after registration. */
    val updateRequests = ArrayList<String>()

    fun canRegister(): Boolean = !listenerRegistered

    /** Asks for the purchases made so far; the answer arrives through this listener. */
    fun onListenerRegistered() {
        updateRequests.add(PurchasingService.getPurchaseUpdates(false))
    }
}
