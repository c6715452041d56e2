package unnamed

import android.media.AudioAttributes
import android.media.MediaPlayer

// What MultiRoleHandler role 20 (the MediaPlayer wrapper of an audio player) is built from.

/** How the player's audio is routed, and whether playback keeps the CPU awake. */
class AudioContext(
    val usage: Int = AudioAttributes.USAGE_MEDIA,
    val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    val stayAwake: Boolean = false,
) {
    fun buildAttributes(): AudioAttributes =
        AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

/** The audio player a MediaPlayer wrapper belongs to: its settings, and where its events go. */
class PlayerOwner(val host: ContextHolder, var audioContext: AudioContext = AudioContext()) {
    var rate = 1f

    /** Told of each player event: "prepared", "completed", "seekComplete" or "error" with its message. */
    var onEvent: ((event: String, value: Any?) -> Unit)? = null

    fun onPrepared() {
        onEvent?.invoke("prepared", true)
    }

    fun onCompletion() {
        onEvent?.invoke("completed", null)
    }

    fun onSeekComplete() {
        onEvent?.invoke("seekComplete", null)
    }

    /** Reports the error and answers that it was handled, so MediaPlayer does not also report completion. */
    fun onError(what: Int, extra: Int): Boolean {
        onEvent?.invoke("error", "MediaPlayer error $what, extra $extra")
        return true
    }
}

/** Plays the media at a URL or file path. */
class UrlSource(val url: String) : PlayerSource {
    override fun applyTo(player: MediaPlayer) = player.setDataSource(url)
}

class PreparedListener(private val owner: PlayerOwner) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) = owner.onPrepared()
}

class CompletionListener(private val owner: PlayerOwner) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) = owner.onCompletion()
}

class SeekCompleteListener(private val owner: PlayerOwner) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) = owner.onSeekComplete()
}

class ErrorListener(private val owner: PlayerOwner) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean = owner.onError(what, extra)
}

/** Buffering progress has no owner to go to. */
class BufferingListener : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {}
}
