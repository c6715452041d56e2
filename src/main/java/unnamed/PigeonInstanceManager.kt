package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * Keeps the webview objects Dart knows by identifier: weakly, and strongly until Dart releases them. A swept
 * instance ([SwitchRunnable] kind 3, every [clearInterval] ms on [handler]) is reported to Dart.
 */
class InstanceManager(val finalizationListener: InstanceFinalizationListener) {
    val referenceQueue = ReferenceQueue<Any>()
    val weakReferencesToIdentifiers = HashMap<IdentifierReference, Long>()
    val weakInstances = HashMap<Long, WeakReference<Any>>()
    val strongInstances = HashMap<Long, Any>()
    val handler = Handler(Looper.getMainLooper())
    val releaseTask: Runnable = SwitchRunnable(this, 3)
    var clearInterval = 3000L
    var hasFinalizationListenerStopped = false
        private set
    private var nextIdentifier = MIN_HOST_CREATED_IDENTIFIER

    init {
        handler.postDelayed(releaseTask, clearInterval)
    }

    /** Adds an instance the host created and returns its new identifier. */
    fun addHostCreatedInstance(instance: Any): Long {
        while (weakInstances.containsKey(nextIdentifier)) nextIdentifier++
        val reference = IdentifierReference(instance, referenceQueue)
        weakInstances[nextIdentifier] = reference
        weakReferencesToIdentifiers[reference] = nextIdentifier
        strongInstances[nextIdentifier] = instance
        return nextIdentifier
    }

    /** Stops sweeping; nothing more is reported to Dart. */
    fun stopFinalizationListener() {
        handler.removeCallbacks(releaseTask)
        hasFinalizationListenerStopped = true
    }

    companion object {
        const val MIN_HOST_CREATED_IDENTIFIER = 65536L
    }
}

/** A weak reference to a managed instance, queued on the manager's queue once the instance is collected. */
class IdentifierReference(referent: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(referent, queue)

/** Reports finalized instances to Dart through [api]. */
class InstanceFinalizationListener(val api: PigeonInstanceManager)

/** The pigeon API of the Dart-side instance manager. */
class PigeonInstanceManager(val binaryMessenger: BinaryMessenger) {
    companion object {
        val codec: Lazy<PigeonCodec> = lazy { PigeonCodec() }
    }
}

/** Kind 0: the reply consumer for removing the Dart strong reference of identifier [value]. */
class LongValue(val value: Long, private val kind: Int) {
    /** A null [errorCode] is success. */
    fun onReply(errorCode: String?, errorMessage: String?) {
        if (kind == 0 && errorCode != null) {
            Log.e("PigeonInstanceManager", "Failed to remove Dart strong reference with identifier: $value ($errorCode: $errorMessage)")
        }
    }
}

/**
 * Kind 2: reads a pigeon reply for [target] (a [LongValue]): a list of more than one element is an error
 * [code, message, details], another list is success, null means no Dart handler answered.
 */
class Callback(private val target: Any?, private val kind: Int) : ListReply {
    override fun send(message: Any?) {
        if (kind != 2) return
        val consumer = target as LongValue
        when {
            message !is List<*> -> consumer.onReply("channel-error", "Unable to establish connection on channel.")
            message.size > 1 -> consumer.onReply(message[0].toString(), message[1] as String?)
            else -> consumer.onReply(null, null)
        }
    }
}
