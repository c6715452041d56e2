/*
 * A single Runnable that picks one of many small tasks by its integer kind. Each kind casts the
 * payload to the one type its branch expects. Callers pair a payload with a kind and hand the
 * object to a handler or executor, and run() does the matching work. A payload of the wrong type
 * makes run() throw at the cast. Kind 24 reposts a new instance of itself so a serial executor
 * keeps draining, and any kind outside 0 to 28 closes the payload as a ClosableResource.
 */
package unnamed

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import com.amazon.device.iap.PurchasingService
import kotlinx.coroutines.runBlocking

/**
 * Every branch casts payload to a non-null type, so a null payload fails in every kind.
 */
class SwitchRunnable(@JvmField val payload: Any?, @JvmField val kind: Int) : Runnable {

	// The flag is ignored; this always builds kind 10.
	constructor(owner: Owner, flag: Boolean) : this(owner, 10)

	override fun run() {
		when (kind) {
		
			0 -> { 
				val state = this.payload as FragmentState
				state.mViewLifecycleOwner.savedStateRegistryController.performRestore(state.mSavedViewRegistryState)
				// The saved state is cleared after the restore, so a later run of kind 0 does not
				// restore the same bundle again.
				state.mSavedViewRegistryState = null
			}
		
			1 -> { 
				val activity = this.payload as Activity
				if (!activity.isFinishing) {
					val mainHandler = RecreateHelper.mainHandler
					val requestRelaunchMethod = RecreateHelper.requestRelaunchActivityMethod
					val sdkInt = Build.VERSION.SDK_INT
					if (sdkInt >= Build.VERSION_CODES.P) {
						activity.recreate()
					} else {
						// Relaunch through the hidden activity-thread methods; a miss or failure falls back to a plain recreate.
						var relaunched = false
						// On O and O_MR1 the relaunch path needs the reflected requestRelaunch
						// method. On the other pre-P levels it needs only one of the two
						// performStop lookups to have succeeded.
						if (((sdkInt != Build.VERSION_CODES.O && sdkInt != Build.VERSION_CODES.O_MR1) || requestRelaunchMethod != null) && (RecreateHelper.performStopActivity2ParamsMethod != null || RecreateHelper.performStopActivity3ParamsMethod != null)) {
							try {
								// A null token or activity thread leaves relaunched false, so the
								// plain recreate below runs.
								val token = RecreateHelper.tokenField.get(activity)
								if (token != null) {
									val activityThread = RecreateHelper.mainThreadField.get(activity)
									if (activityThread != null) {
										val application = activity.application
										val callbacks = RecreateLifecycleCallbacks(activity)
										// The callbacks are registered before the relaunch and the
										// token post, so they see the lifecycle events the
										// relaunch causes.
										application.registerActivityLifecycleCallbacks(callbacks)
										mainHandler.post(PairSwitchRunnable(2, callbacks, token))
										try {
											if (sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1) {
												requestRelaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
											} else {
												activity.recreate()
											}
										} finally {
											// This runs in finally, so the callbacks are still
											// scheduled for removal when invoke or recreate
											// throws.
											mainHandler.post(PairSwitchTask(2, application, callbacks))
										}
										// This is reached only when the relaunch call returned
										// normally, so an exception from it still leads to the
										// fallback recreate.
										relaunched = true
									}
								}
							} catch (e: Throwable) {
								// handled by the plain recreate below
							}
						}
						if (!relaunched) {
							activity.recreate()
						}
					}
				}
			}
		
			2 -> { 
				val handler = this.payload as AmazonPurchasingHandler
				if (handler.canRegister()) {
					PurchasingService.registerListener(handler.context, handler)
					handler.listenerRegistered = true
					// The listener is read under the handler's lock, but notifyReady is called
					// after the lock is released.
					val stateListener = synchronized(handler) {
						handler.stateListener
					}
					if (stateListener != null) {
						stateListener.notifyReady()
					}
					handler.onListenerRegistered()
				}
			}
		
			3 -> { 
				val manager = this.payload as InstanceManager
				if (!manager.hasFinalizationListenerStopped) {
					while (true) {
						// The loop drains every reference enqueued so far and stops when poll
						// returns null.
						val reference = manager.referenceQueue.poll() as IdentifierReference? ?: break
						val identifier = manager.weakReferencesToIdentifiers.remove(reference)
						// A reference with no mapped identifier is skipped, so an identifier is
						// released at most once.
						if (identifier != null) {
							manager.weakInstances.remove(identifier)
							manager.strongInstances.remove(identifier)
							val api = manager.finalizationListener.api
							val onReply = LongValue(identifier, 0)
							PigeonMessage(
								api.binaryMessenger,
								"dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
								PigeonInstanceManager.codec.value,
								null,
								13
							).send(listOf(identifier), Callback(onReply, 2))
						}
					}
					// The task reschedules itself after clearInterval, so polling goes on until
					// hasFinalizationListenerStopped becomes true.
					manager.handler.postDelayed(manager.releaseTask, manager.clearInterval)
				}
			}
		
			4 -> { 
				val latch = this.payload as CountedLatch
				synchronized(latch.lock) {
					if (!latch.isDone) {
						// With count 1 the decrement gives 0 and the latch completes. With count 0
						// it gives -1 and an IllegalStateException is stored as the failure. The
						// nested lock is on the same monitor, so it reenters.
						val count = latch.count - 1L
						latch.count = count
						if (count <= 0L) {
							if (count < 0L) {
								val error = IllegalStateException()
								synchronized(latch.lock) {
									latch.failure = error
								}
							} else {
								latch.complete()
							}
						}
					}
				}
			}
		
			5 -> { 
				val holder = this.payload as ReceiverHolder
				holder.context.unregisterReceiver(holder.receiver)
			}
		
			6 -> { 
				val receiver = this.payload as BroadcastReceiver2
				if (receiver.options.enabled) {
					receiver.callback.controller.handleEvent(3, false)
				}
			}
		
			7 -> { 
				Releaser.release((this.payload as AudioRecordHolder).resource)
			}
		
			8 -> { 
				(this.payload as Action).invoke()
			}
		
			9 -> { 
				val state = this.payload as AudioSource
				// Ordinal 1 moves the source to CONFIGURED and updates sending, ordinal 2 only
				// logs, and every other ordinal does nothing.
				when (state.internalState.ordinal) {
					1 -> {
						state.setState(AudioSourceState.CONFIGURED)
						state.updateSendingAudio()
					}
				
					2 -> {
						Log.w("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
					}
				
					else -> {
					
					}
				
				}
			}
		
			10 -> { 
				this.payload as Owner
			}
		
			11 -> { 
				val listener = this.payload as Listener
				listener.dispatch(-1, Event(4))
			}
		
			12 -> { 
				Tracer.finish(this.payload as TraceSection)
			}
		
			13 -> { 
				Releaser.release((this.payload as Holder).resource)
			}
		
			14 -> { 
				val session = this.payload as Session
				// runBlocking holds the calling thread until the coroutine finishes.
				runBlocking(block = ChipSeekBar(session, null, 2))
			}
		
			15 -> { 
				val stoppable = this.payload as Stoppable
				stoppable.stop()
			}
		
			16 -> { 
				val holder = this.payload as ProcessingHolder
				val request = holder.requestRef.request
				if (request != null) {
					Log.d("ProcessingRequest", "onCaptureStarted: request ID = " + request.requestId)
					val captureState = request.captureState
					MainThreadCheck.verify()
					// captureStarted is set once, and never after an abort.
					if (!captureState.aborted && !captureState.captureStarted) {
						captureState.captureStarted = true
					}
				}
			}
		
			17 -> { 
				val state = this.payload as PendingRunnable
				val pending = state.pending
				if (pending != null) {
					pending.run()
					// pending is cleared only after run() returns, so if run() throws, the
					// runnable stays pending.
					state.pending = null
				}
			}
		
			18 -> { 
				CleanupTask.execute(this.payload as CleanupTask)
			}
		
			19 -> { 
				val holder = this.payload as NetworkHolder
				val listener = holder.listener
				val connectivityManager = holder.monitor.service as ConnectivityManager
				// The state reflects the active network's capabilities at the moment this task
				// runs.
				listener.onStateChanged(State.fromCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
			}
		
			20 -> { 
				val host = this.payload as SelectorHost
				host.getCallback().onError(SelectorLaunchException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
			}
		
			21 -> { 
				val host = this.payload as SelectorHostCompat
				host.getCallback().onError(SelectorLaunchException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
			}
		
			22 -> { 
				val callback = this.payload as ResultCallback
				callback.onResult(null)
			}
		
			23 -> { 
				(this.payload as Invokable).invoke()
			}
		
			24 -> { 
				val serialExecutor = this.payload as SerialExecutor
				val delegate = serialExecutor.delegate
				val tasks = serialExecutor.tasks
				val running = serialExecutor.running
				// Only one run drains at a time. A run that loses the compareAndSet returns at
				// once and relies on the winner's repost.
				if (running.compareAndSet(false, true)) {
					try {
						val task = tasks.poll()
						if (task != null) {
							task.run()
						}
					} finally {
						// Each run executes at most one task, and then reposts itself if more are
						// queued. With three tasks queued, it takes three successive runs to empty
						// the queue.
						running.set(false)
						if (!tasks.isEmpty()) {
							delegate.execute(SwitchRunnable(serialExecutor, 24))
						}
					}
				}
			}
		
			25 -> { 
				val queue = this.payload as PendingQueue
				val queuedTasks = queue.queuedTasks
				// The head runs before it is removed. If that task sets blocker, the loop stops
				// after removing it, and the remaining tasks wait.
				while (!queuedTasks.isEmpty() && queue.blocker == null) {
					queuedTasks.get(0).action.run()
					queuedTasks.removeAt(0)
				}
			}
		
			26 -> { 
				val collector = this.payload as PlaybackEventCollector
				collector.dispatchEvent(collector.currentEventTime(), 1028, EventPayload(17))
				// The event is dispatched before the listeners are released, so the listeners
				// still receive it.
				collector.listeners.release()
			}
		
			27 -> { 
				val watchdog = this.payload as Watchdog
				// Once elapsedMs reaches 300000 ms, the config is flagged for refresh and the
				// counter restarts from zero.
				if (watchdog.elapsedMs >= 300000L) {
					watchdog.configHolder.config.needsRefresh = true
					watchdog.elapsedMs = 0L
				}
			}
		
			28 -> { 
				val callback = this.payload as SnapshotCallback
				callback.setException(Exception("Failed to snapshot: OpenGLRenderer not ready."))
			}
		
			else -> { 
				(this.payload as ClosableResource).close()
			}
		
		}
	}

}
