package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Completes once counted down to exactly zero; a count below zero is a [failure]. */
class CountedLatch(@Volatile var count: Long, private val onComplete: Runnable) {
    val lock = Any()

    @Volatile
    var isDone = false
        private set

    @Volatile
    var failure: Throwable? = null

    fun complete() {
        synchronized(lock) {
            if (isDone) return
            isDone = true
        }
        onComplete.run()
    }
}

/** A job run for its effect. */
fun interface Action {
    fun invoke()
}

typealias Invokable = Action

/** Something a kind-10 [SwitchRunnable] holds and does nothing with. */
interface Owner

/** A traced async section: begun by [Tracer.begin], ended by [Tracer.finish]. */
class TraceSection(val name: String, val cookie: Int, val startNanos: Long) {
    @Volatile
    var endNanos = -1L
}

object Tracer {
    private val cookies = AtomicInteger()

    fun begin(name: String): TraceSection {
        val section = TraceSection(name, cookies.incrementAndGet(), SystemClock.elapsedRealtimeNanos())
        Trace.beginAsyncSection(name, section.cookie)
        return section
    }

    fun finish(section: TraceSection) {
        section.endNanos = SystemClock.elapsedRealtimeNanos()
        Trace.endAsyncSection(section.name, section.cookie)
    }
}

/** Suspending work run to completion by [SwitchRunnable] kind 14. */
interface Session {
    suspend fun execute(scope: CoroutineScope)
}

/** A suspend block; kind 2 runs [session]'s work. */
class ChipSeekBar(
    private val session: Session,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            2 -> session.execute(scope)
        }
    }
}

fun interface Stoppable {
    fun stop()
}

/** Whether a request's capture has started, or it was aborted. */
class CaptureProgress {
    @Volatile
    var aborted = false

    @Volatile
    var captureStarted = false
}

class ProcessingRequest(val requestId: Int, val captureState: CaptureProgress = CaptureProgress())

/** The current request; null once it is finished or aborted. */
class RequestRef(@Volatile var request: ProcessingRequest?)

class ProcessingHolder(val requestRef: RequestRef)

object MainThreadCheck {
    fun verify() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

/** A runnable waiting to run once. */
class PendingRunnable(@Volatile var pending: Runnable?)

/** A cleanup action that runs at most once. */
class CleanupTask(private val action: Runnable) {
    private val done = AtomicBoolean()

    companion object {
        fun execute(task: CleanupTask) {
            if (task.done.compareAndSet(false, true)) task.action.run()
        }
    }
}

/** The connectivity service of [context]. */
class NetworkMonitor(context: Context) {
    val service: Any? = context.getSystemService(Context.CONNECTIVITY_SERVICE)
}

fun interface NetworkStateListener {
    fun onStateChanged(state: State)
}

class NetworkHolder(val listener: NetworkStateListener, val monitor: NetworkMonitor)

/** The network state: [NONE] when disconnected, else connected over that transport. */
enum class State {
    NONE, WIFI, CELLULAR, ETHERNET, VPN, BLUETOOTH, OTHER;

    companion object {
        fun fromCapabilities(caps: NetworkCapabilities?): State = when {
            caps == null -> NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> VPN
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> BLUETOOTH
            else -> OTHER
        }
    }
}

/** The "unknown" failure of a credential selector. */
class SelectorLaunchException(message: String) : Exception(message)

fun interface SelectorCallback {
    fun onError(e: SelectorLaunchException)
}

/** Launches a credential selector and reports its failures to its callback. */
interface SelectorHost {
    fun getCallback(): SelectorCallback
}

typealias SelectorHostCompat = SelectorHost

/** Runs its tasks on [delegate] one at a time, in order. */
class SerialExecutor(val delegate: Executor) : Executor {
    val tasks = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()

    override fun execute(command: Runnable) {
        tasks.offer(command)
        delegate.execute(SwitchRunnable(this, 24))
    }
}

class QueuedTask(val action: Runnable)

/** Tasks run in order while nothing [blocker]s the queue. */
class PendingQueue {
    val queuedTasks = ArrayList<QueuedTask>()

    @Volatile
    var blocker: Any? = null
}

class WatchdogConfig {
    @Volatile
    var needsRefresh = false
}

class WatchdogConfigHolder(val config: WatchdogConfig)

/** Keeps the time elapsed since the last refresh; [SwitchRunnable] kind 27 flags a refresh after five minutes. */
class Watchdog(val configHolder: WatchdogConfigHolder) {
    @Volatile
    var elapsedMs = 0L
}

typealias SnapshotCallback = SettableFuture<*>

typealias ClosableResource = AutoCloseable
