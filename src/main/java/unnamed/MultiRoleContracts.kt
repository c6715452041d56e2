package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.io.InputStream

// The interfaces MultiRoleHandler implements, and the small types their members take.

/** A media player driven by an audio plugin (MultiRoleHandler role 20). */
interface PlayerWrapper {
    fun pause2()
    fun prepareAsync2()
    fun setLooping2(looping: Boolean)
    fun configureAudio(audioContext: AudioContext)
    fun getDuration(): Int?
    fun seekTo2(position: Int)
    fun attachPlayer(source: PlayerSource)
    fun setVolume2(left: Float, right: Float)
    fun release()
    fun reset()
    fun start()
    fun stop()
    fun isDurationUnknown(): Boolean
    fun setPlaybackSpeed(speed: Float)
    fun getCurrentPosition2(): Int?
}

typealias ManifestStream = InputStream

/** A parsed manifest that can be narrowed to some of its stream keys. */
fun interface FilterableManifest {
    fun copy(keys: List<*>): Any?
}

/** Parses a manifest read from [input]; the result is a [FilterableManifest]. */
fun interface MetadataParser {
    @Throws(IOException::class)
    fun fetchMetadata(uri: Uri, input: ManifestStream): Any
}

/** An event handed on to listeners. */
interface UpdateEvent

fun interface EventHandler {
    fun invoke(value: Any?)
}

interface UpdateDispatcher {
    fun dispatch(event: UpdateEvent)
    fun dispatchUpdate(update: StateUpdate)
}

/** The minimum provider APK version code that offers a feature. */
class ProviderVersion(val minimumVersion: Long)

object VersionCodes {
    fun longVersionCode(info: PackageInfo): Long = info.longVersionCode
}

/** Whether the installed provider (Health Connect) offers a feature: 2 available, 1 not. */
interface ProviderVersionCheck {
    fun checkProviderVersion(i: Int): Int

    companion object {
        /** Feature index to the first provider version that has it; a missing index is unavailable. */
        val minimumVersions: Map<Int, ProviderVersion> = mapOf(
            1 to ProviderVersion(147400L),
            2 to ProviderVersion(147400L),
            3 to ProviderVersion(147400L),
            4 to ProviderVersion(147400L),
        )
    }
}

fun interface Completion {
    fun complete()
}

fun interface CodeCallback {
    fun onResult(code: Int, value: Any?)
}

class PendingEntry(val code: Int, val completion: Completion, val callback: CodeCallback)

/** Requests waiting for an answer, each told once with its own code. */
interface PendingRegistry {
    fun flushPending()
    fun addPending(code: Int, completion: Completion, callback: CodeCallback)
    fun completePending(completion: Completion)
}

typealias ResultEvent = Throwable

/** The error envelope a message-channel reply carries: class name, description, details. */
object ResultEncoding {
    fun toList(error: ResultEvent): ArrayList<Any?> = arrayListOf(
        error.javaClass.simpleName,
        error.toString(),
        "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error)
    )
}

/** A typed result callback that writes to a raw message reply. */
interface ResultSender {
    fun sendEvent(event: ResultEvent)
    fun sendListResult(list: ArrayList<*>)
}

/** The answer of a geocoder lookup: addresses, or an error message. */
interface GeocodeCallback {
    fun onError(message: String?)
    fun onGeocode(list: List<*>?)
}

fun interface LongMapper {
    fun apply(value: Long): Any?
}

interface TimeSource {
    fun getTimestamp(): Long
    fun getCurrentTime(): Long
}

fun interface StackTraceTrimmer {
    fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement>
}

/**
 * Cuts the middle out of a trace so that at most 1024 frames remain: the first half and the last
 * half. The constructor value is the role tag of the merged classes, not a frame count.
 */
class FallbackTrimmer(@Suppress("unused") val role: Int) : StackTraceTrimmer {
    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        if (elements.size <= MAX_FRAMES) {
            return elements
        }
        val back = MAX_FRAMES / 2
        return elements.copyOfRange(0, MAX_FRAMES - back) + elements.copyOfRange(elements.size - back, elements.size)
    }

    companion object {
        const val MAX_FRAMES = 1024
    }
}

/** A source of events; a [ListenerSlot] holds the listener that receives them. */
interface EventSource

class ListenerSlot {
    var listener: MultiRoleListener? = null
}

/** Names a value that is built when it is resolved. */
class SourceSpec(val create: () -> Any?)

object SpecResolver {
    fun resolve(spec: SourceSpec): Any? = spec.create()
}

/** A value cached for the whole process. */
class CachedValue

/** Something that holds a Context. */
class ContextHolder(val context: Context)

/** The bytes MultiRoleHandler role 3 lays out. */
class StreamEvent(val name: String, val value: String, val duration: Long, val id: Long, val payload: ByteArray)

/** Plays [player]'s media. */
interface PlayerSource {
    fun applyTo(player: MediaPlayer)
}
