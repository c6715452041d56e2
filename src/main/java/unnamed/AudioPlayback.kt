package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** Playback's play-when-ready flag and the reason of its last change. */
class PlaybackController {
    var playWhenReady = false
        private set
    var playWhenReadyChangeReason = 0
        private set

    /** Sets play-when-ready for [reason] (3 = audio becoming noisy). */
    fun handleEvent(reason: Int, playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
        playWhenReadyChangeReason = reason
    }
}

/**
 * Pauses [controller] when audio becomes noisy (headphones unplugged) while enabled: owns the registration of
 * its [receiver], both steps done in order on [eventHandler].
 */
class ReceiverHolder(val context: Context, val controller: PlaybackController, private val eventHandler: Handler) {
    val receiver = BroadcastReceiver2(this, eventHandler)

    @Volatile
    var enabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        if (enabled == this.enabled) return
        this.enabled = enabled
        if (enabled) {
            eventHandler.post { context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) }
        } else {
            eventHandler.post(SwitchRunnable(this, 5))
        }
    }
}

/** Hands the audio-becoming-noisy broadcast to the event handler as [SwitchRunnable] kind 6. */
class BroadcastReceiver2(val options: ReceiverHolder, private val eventHandler: Handler) : BroadcastReceiver() {
    /** The holder also carries the controller to pause. */
    val callback: ReceiverHolder get() = options

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            eventHandler.post(SwitchRunnable(this, 6))
        }
    }
}

/** Frees a platform resource: an AudioRecord is released, a closeable closed; null does nothing. */
object Releaser {
    fun release(resource: Any?) {
        when (resource) {
            is AudioRecord -> resource.release()
            is AutoCloseable -> resource.close()
        }
    }
}

/** Holds a resource until [Releaser] frees it. */
class Holder(val resource: Any?)

typealias AudioRecordHolder = Holder

/** The ordinals are fixed: CONFIGURED, STARTED, RELEASED. */
enum class AudioSourceState { CONFIGURED, STARTED, RELEASED }

/** An audio source that sends audio only while started; its state changes run on [executor]. */
class AudioSource(private val executor: Executor) {
    var internalState = AudioSourceState.CONFIGURED
        private set
    var isSendingAudio = false
        private set

    fun start() = executor.execute {
        if (internalState == AudioSourceState.CONFIGURED) {
            setState(AudioSourceState.STARTED)
            updateSendingAudio()
        }
    }

    fun stop() = executor.execute(SwitchRunnable(this, 9))

    fun release() = executor.execute {
        setState(AudioSourceState.RELEASED)
        updateSendingAudio()
    }

    fun setState(state: AudioSourceState) {
        internalState = state
    }

    /** Audio is sent exactly while the source is started. */
    fun updateSendingAudio() {
        isSendingAudio = internalState == AudioSourceState.STARTED
    }
}

/** A player event; its [kind] says what happened, [eventTime] is set by the collector that sends it. */
class Event(val kind: Int) {
    var eventTime: PlaybackEventTime? = null
}

typealias EventPayload = Event

fun interface PlayerEventListener {
    fun onEvent(eventId: Int, event: Event)
}

/** A set of player event listeners; after [release] nothing more is delivered. */
class Listener {
    private val listeners = CopyOnWriteArrayList<PlayerEventListener>()

    @Volatile
    private var released = false

    fun add(listener: PlayerEventListener) {
        if (!released) listeners.add(listener)
    }

    /** Delivers [event] to every listener; [eventId] -1 means no event id. */
    fun dispatch(eventId: Int, event: Event) {
        if (!released) listeners.forEach { it.onEvent(eventId, event) }
    }

    fun release() {
        released = true
        listeners.clear()
    }
}

/** The time of an event: the realtime clock and the playback position. */
data class PlaybackEventTime(val realtimeMs: Long, val positionMs: Long)

/** Sends player events to analytics listeners, each with the time it happened. */
class PlaybackEventCollector {
    val listeners = Listener()
    var positionMs = 0L
    private val handler = Handler(Looper.getMainLooper())

    fun currentEventTime() = PlaybackEventTime(SystemClock.elapsedRealtime(), positionMs)

    fun dispatchEvent(eventTime: PlaybackEventTime, eventId: Int, payload: EventPayload) {
        payload.eventTime = eventTime
        listeners.dispatch(eventId, payload)
    }

    /** Announces the release (event 1028) on the main thread, then drops the listeners. */
    fun release() {
        handler.post(SwitchRunnable(this, 26))
    }
}
