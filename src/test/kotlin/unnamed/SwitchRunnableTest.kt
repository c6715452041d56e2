/*
 * Checks SwitchRunnable, which picks an action by the integer kind given with its payload and
 * applies it to that payload. Each test builds a payload, runs one or more kinds through the `run`
 * helper (one fresh SwitchRunnable per kind, in argument order) and asserts on the payload's
 * state, on recorded calls or on Robolectric shadows. `got` records calls through `add`, and
 * `idle` flushes work posted to the main looper. Kinds that match no other case close an
 * AutoCloseable payload.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.device.iap.PurchasingService
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrace

/**
 * Counts onCreate calls in a companion field, so recreations of any instance add to one shared
 * total.
 */
class CountingActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        created++
    }

    companion object {
        var created = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class SwitchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    /**
     * Appends the current size, so `got.size` counts how many times it ran.
     */
    private val add = Runnable { got.add(got.size) }
    private fun run(payload: Any?, vararg kinds: Int) = kinds.forEach { SwitchRunnable(payload, it).run() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun k0RestoresRegistry() {
        // The restored registry state sits under SAVED_COMPONENTS_KEY and holds one entry, "k".
        val saved = Bundle().apply { putBundle(SavedStateController.SAVED_COMPONENTS_KEY, Bundle().apply { putBundle("k", Bundle()) }) }
        val state = FragmentState(FragmentViewOwner(), saved)
        run(state, 0)
        assertNotNull(state.mViewLifecycleOwner.savedStateRegistryController.consumeRestoredStateForKey("k"))
        // After the restore, the fragment's saved registry field is cleared.
        assertNull(state.mSavedViewRegistryState)
    }

    @Test fun k1Recreates() {
        val activity = Robolectric.buildActivity(CountingActivity::class.java).setup().get()
        // Reset after setup, so only recreations caused by kind 1 are counted.
        CountingActivity.created = 0
        run(activity, 1)
        idle()
        activity.finish()
        run(activity, 1)
        idle()
        // The live activity was recreated once, and the finished one was not recreated.
        assertEquals(1, CountingActivity.created)
    }

    @Test fun k2RegistersOnce() {
        val handler = AmazonPurchasingHandler(app)
        handler.stateListener = BillingReadyListener { add.run() }
        run(handler, 2, 2)
        assertSame(handler, PurchasingService.listener)
        // Running kind 2 twice registers the listener, notifies readiness and requests updates
        // once each.
        assertEquals(listOf(true, 1, 1), listOf(handler.listenerRegistered, got.size, handler.updateRequests.size))
    }

    @Test fun k3SweepsAndTellsDart() {
        val messenger = BinaryMessenger()
        val manager = InstanceManager(InstanceFinalizationListener(PigeonInstanceManager(messenger)))
        val id = manager.addHostCreatedInstance(Any())
        // Enqueues the weak reference as if the instance had been collected.
        manager.weakInstances[id]!!.enqueue()
        // Removes the scheduled release so that only kind 3 performs the sweep.
        manager.handler.removeCallbacks(manager.releaseTask)
        run(manager, 3)
        assertNull(manager.strongInstances[id] ?: manager.weakInstances[id])
        assertTrue(manager.handler.hasCallbacks(manager.releaseTask))
        val call = messenger.outgoing.single()
        // Dart is told to drop the strong reference, with the instance id as the only argument.
        assertTrue(call.channel.endsWith("removeStrongReference") && call.arguments == listOf(id))
        call.reply!!.error("e", "m", null)
        // An error reply is logged under the PigeonInstanceManager tag and names the id.
        assertTrue(ShadowLog.getLogsForTag("PigeonInstanceManager").single().msg.contains("$id"))
        manager.stopFinalizationListener()
        run(manager, 3)
        // Once the listener is stopped, kind 3 no longer schedules the release again.
        assertFalse(manager.handler.hasCallbacks(manager.releaseTask))
    }

    @Test fun k4CountsDown() {
        val latch = CountedLatch(2, add)
        run(latch, 4)
        assertFalse(latch.isDone)
        run(latch, 4, 4)
        // The callback ran exactly once over three count-downs, on the second one.
        assertEquals(listOf(0), got)
        val under = CountedLatch(0, add)
        run(under, 4)
        // Counting down a latch already at zero records an IllegalStateException as its failure.
        assertTrue(under.failure is IllegalStateException)
    }

    /**
     * Field initializers run once per test, so each test gets a controller already set to play and
     * a receiver already registered.
     */
    private val controller = PlaybackController().apply { handleEvent(1, true) }
    private val holder = ReceiverHolder(app, controller, Handler(Looper.getMainLooper())).apply { setEnabled(true) }
    private val noisy = Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    @Test fun k5Unregisters() {
        holder.setEnabled(false)
        idle()
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === holder.receiver })
        run(holder.receiver, 6)
        // Delivering kind 6 to the receiver after it was unregistered leaves playback on.
        assertTrue(controller.playWhenReady)
    }

    @Test fun k6PausesWhenNoisy() {
        idle()
        app.sendBroadcast(noisy)
        idle()
        assertFalse(controller.playWhenReady)
        // The noisy-audio broadcast pauses playback and records change reason 3.
        assertEquals(3, controller.playWhenReadyChangeReason)
    }

    @Test fun k7k13Release() {
        run(Holder(AutoCloseable { add.run() }), 7, 13)
        run(Holder(null), 13)
        // Kinds 7 and 13 each close the held resource; a holder with null is skipped.
        assertEquals(2, got.size)
    }

    @Test fun k8k23Invoke() {
        run(Action { add.run() }, 8, 23)
        assertEquals(2, got.size)
    }

    @Test fun k9Stops() {
        val source = AudioSource { it.run() }
        source.start()
        source.stop()
        // Stopping after start stops the audio send and returns the source to CONFIGURED.
        assertFalse(source.isSendingAudio || source.internalState != AudioSourceState.CONFIGURED)
        source.release()
        source.stop()
        assertEquals(AudioSourceState.RELEASED, source.internalState)
        // Stopping after release keeps RELEASED and logs exactly one warning.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AudioSource").single().type)
    }

    @Test fun k11Dispatches() {
        val listener = Listener()
        listener.add { _, event -> got.add(event.kind) }
        run(listener, 11)
        // Kind 11 dispatches one event, of kind 4, to the added listener.
        assertEquals(listOf(4), got)
    }

    @Test fun k12FinishesTrace() {
        val section = Tracer.begin("t")
        run(section, 12)
        // Kind 12 ends the section and leaves no async trace section open.
        assertTrue(section.endNanos >= section.startNanos && ShadowTrace.getCurrentAsyncSections().isEmpty())
    }

    @Test fun k14RunsSession() {
        run(object : Session {
            override suspend fun execute(scope: CoroutineScope) = yield().also { add.run() }
        }, 14)
        // The session runs to completion, past its yield, before run returns.
        assertEquals(1, got.size)
    }

    @Test fun k15Stops() {
        run(Stoppable { add.run() }, 15)
        assertEquals(1, got.size)
    }

    @Test fun k16MarksCaptureStarted() {
        val started = ProcessingRequest(1)
        val aborted = ProcessingRequest(2).apply { captureState.aborted = true }
        listOf(started, aborted, null).forEach { run(ProcessingHolder(RequestRef(it)), 16) }
        // Only the request that was not aborted is marked as started; a null reference is skipped
        // without error.
        assertTrue(started.captureState.captureStarted && !aborted.captureState.captureStarted)
    }

    @Test fun k17RunsPendingOnce() {
        val pending = PendingRunnable(add)
        run(pending, 17, 17)
        assertEquals(1, got.size)
        // The pending runnable runs once and is then cleared.
        assertNull(pending.pending)
    }

    @Test fun k18CleansUpOnce() {
        run(CleanupTask(add), 18)
        assertEquals(1, got.size)
    }

    @Test fun k19ReportsNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        run(NetworkHolder({ got.add(it) }, NetworkMonitor(app)), 19)
        // Wi-Fi transport on the active network is reported as State.WIFI.
        assertEquals(listOf(State.WIFI), got)
    }

    @Test fun k20k21ReportSelectorFailure() {
        run(object : SelectorHost {
            override fun getCallback() = SelectorCallback { got.add(it.message) }
        }, 20, 21)
        // Kinds 20 and 21 both deliver the same failure message to the callback.
        assertTrue(got.size == 2 && got.distinct().single().toString().startsWith("Failed to launch the selector UI."))
    }

    @Test fun k22DeliversNull() {
        run(object : ResultCallback {
            override fun onActivityResult(result: Any?) { got.add(result) }
        }, 22)
        assertEquals(listOf(null), got)
    }

    @Test fun k24DrainsSerially() {
        val posted = ArrayList<Runnable>()
        val executor = SerialExecutor { posted.add(it) }
        (1..3).forEach { i -> executor.execute { got.add(i) } }
        while (posted.isNotEmpty()) posted.removeAt(0).run()
        // Draining the posted runnables runs the tasks in submission order.
        assertEquals(listOf(1, 2, 3), got)
        executor.running.set(true)
        executor.execute(add)
        // While `running` is already set, the posted drain leaves the new task queued.
        posted.single().run()
        assertEquals(1, executor.tasks.size)
    }

    @Test fun k25RunsUntilBlocked() {
        val queue = PendingQueue()
        queue.queuedTasks += listOf(QueuedTask(add), QueuedTask { queue.blocker = add }, QueuedTask(add))
        run(queue, 25)
        // The second task sets a blocker, so the run stops and the third task stays queued.
        assertEquals(listOf(1, 1), listOf(got.size, queue.queuedTasks.size))
        queue.blocker = null
        run(queue, 25)
        // With the blocker cleared, the remaining task runs.
        assertEquals(2, got.size)
    }

    @Test fun k26ReleasesPlayer() {
        val collector = PlaybackEventCollector()
        collector.listeners.add { id, event -> got.add(listOf(id, event.kind, event.eventTime != null)) }
        collector.release()
        idle()
        collector.listeners.dispatch(-1, Event(4))
        // Release posts one final event with a timestamp; the event dispatched afterwards is not
        // recorded.
        assertEquals(listOf(listOf(1028, 17, true)), got)
    }

    @Test fun k27FlagsAfterFiveMinutes() {
        val config = WatchdogConfig()
        val watchdog = Watchdog(WatchdogConfigHolder(config)).apply { elapsedMs = 299_999 }
        run(watchdog, 27)
        // 299999 ms is below the threshold, so no refresh is flagged.
        assertFalse(config.needsRefresh)
        watchdog.elapsedMs = 300_000
        run(watchdog, 27)
        // At 300000 ms the config is flagged for refresh and the elapsed time resets to 0.
        assertTrue(config.needsRefresh && watchdog.elapsedMs == 0L)
    }

    @Test fun k28FailsSnapshot() {
        val future = SettableFuture.create<Any>()
        run(future, 28)
        val e = assertThrows(ExecutionException::class.java) { future.get() }
        // Kind 28 fails the future, and get wraps that failure in an ExecutionException.
        assertEquals("Failed to snapshot: OpenGLRenderer not ready.", e.cause!!.message)
    }

    @Test fun otherKindCloses() {
        // Kinds 29 and −1 fall through to closing the AutoCloseable payload, once each.
        run(AutoCloseable { add.run() }, 29, -1)
        assertEquals(2, got.size)
    }
}
