/*
 * Checks each role of MultiRoleHandler under Robolectric by building it through a different
 * constructor, driving the chosen role and asserting on what it returns or records. Most tests
 * share the `log` list as a recording sink; JUnit creates a new test instance per method, so it
 * starts empty each time. The Flutter-facing tests send method calls through a BinaryMessenger and
 * read `value`, `errorCode`, `answers` or `notImplemented` off the returned reply. The player test
 * swaps in SpeedShadow through @Config so that MediaPlayer's playback parameters can be read and
 * written.
 */
package unnamed

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Address
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.util.SparseIntArray
import android.widget.EditText
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors.directExecutor
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric shadow for MediaPlayer that keeps playbackParams as a plain property; the setter
 * calls start() before storing the new value, so changing the speed also moves the shadow into a
 * started state.
 */
@Implements(MediaPlayer::class)
class SpeedShadow : ShadowMediaPlayer() {
    @get:Implementation @set:Implementation
    var playbackParams = PlaybackParams()
        set(p) = start().also { field = p }
}

@RunWith(RobolectricTestRunner::class)
class MultiRoleHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = ArrayList<Any?>()

    @Test fun points() {
        val p = SlotHolder(28)
        val t = LongArray(10)
        // Seeds element 0 of the three holder arrays and of `t` with 2, 3, 5 and 7, in that order.
        listOf(p.first, p.second, p.third, t).forEachIndexed { i, a -> (a as LongArray)[0] = listOf(2L, 3, 5, 7)[i] }
        val h = MultiRoleHandler(MultiRoleHelper(0, p, t))
        val q = h.first as SlotHolder
        // Each expected value is a product of two seeds: 2·7=14, 3·5=15, 5·7=35 and 2·3=6.
        assertEquals(listOf(14L, 15L, 35L, 6L), listOf(q.first, q.second, q.third, h.second).map { (it as LongArray)[0] })
        // Ten limbs alternating 2^26−1 and 2^25−1, with 19 taken off limb 0
        // (67108863−19=67108844); squaring them into `t` must leave limbs that sum to 1.
        val m = LongArray(10) { (1L shl (26 - it % 2)) - 1 }.also { it[0] -= 19 }
        FieldMath.multiply(t, m, m)
        assertEquals(1L, t.sum())
        // Only whole chunks count: 10 by 4 gives 2 and 3 by 4 gives 0.
        assertEquals(listOf(2, 0), listOf(10, 3).map { MultiRoleHandler.countFullChunks(it, 4) })
    }

    @Test fun editText() {
        val e = EditText(app)
        // Building from an EditText must register the handler's second part as one of that view's
        // text watchers.
        assertTrue(shadowOf(e).watchers.contains(MultiRoleHandler(e).second))
        assertEquals("android.text.DynamicLayout\$ChangeWatcher", WatcherEditableFactory.watcherClass?.name)
    }

    @Test fun encode() {
        val b = MultiRoleHandler(3).encode(StreamEvent("a", "b", 1, 2, byteArrayOf(1, 2, 3)))!!
        // Bytes are compared as lowercase two-digit hex, in order.
        assertEquals("6100620000000000000000010000000000000002010203", b.joinToString("") { "%02x".format(it) })
    }

    @Test fun enqueue() {
        val s = MultiRoleHandler(4)
        val f = ObjectFutureHolder()
        // Tasks 1 and 3 return the unresolved future `f`, and tasks 2 and 4 return finished
        // futures; the direct executor runs them inline.
        val r = (1..4).map { n -> s.enqueue({ log += n; if (n % 2 == 1) f else Futures.immediateFuture(n) }, directExecutor()) }
        r[2].cancel(false)
        // Only task 1 has run, because each task waits for the one before it, and task 3 was
        // cancelled before its turn.
        assertEquals(listOf(1), log)
        f.set("a")
        // Setting `f` lets the chain continue; cancelled task 3 never runs, so 3 is absent.
        assertEquals(listOf(1, 2, 4), log)
        assertEquals(listOf("a", 2, 4), listOf(r[0], r[1], r[3]).map { it.get() })
    }

    private fun src(vararg v: Any?) = object : SuspendingSource {
        override suspend fun runSuspending(sink: ValueSink) = v.forEach { sink.emit(it) }
    }

    /**
     * Runs the source to completion while appending every emitted value to `log`, copies the list,
     * then clears `log` so the next call starts empty.
     */
    private fun collect(s: SuspendingSource) = log.also { runBlocking { s.runSuspending { log += it } } }.toList().also { log.clear() }

    @Test fun flows() {
        val start: SuspendBlock = { it.emit(0) }
        // The start block emits 0 before the source emits anything.
        assertEquals(listOf(0, 1, 2), collect(MultiRoleHandler(8, start, src(1, 2))))
        val below2: suspend (Any?) -> Boolean = { (it as Int) < 2 }
        // Leading values pass while the predicate holds: 1 is dropped, 2 stops the dropping, and
        // everything after it, including the final 1, is kept.
        assertEquals(listOf(2, 3, 1), collect(MultiRoleHandler(9, src(1, 2, 3, 1), below2)))
        val times10: Transform = { (it as Int) * 10 }
        assertEquals(listOf(10, 20), collect(MultiRoleHandler(7, src(1, 2), times10)))
    }

    @Test fun holders() {
        val a = ValueAnimator()
        // The handler's AnimatorSet holds exactly the animator it was given.
        assertEquals(listOf(a), (MultiRoleHandler(a).second as AnimatorSet).childAnimations)
        val c = MultiRoleHandler(12)
        listOf(c.first, c.second).forEach { (it as SparseIntArray).put(1, 1) }
        c.clearCounts()
        // clearCounts empties only the first array; the second keeps its entry.
        assertEquals(listOf(0, 1), listOf(c.first, c.second).map { (it as SparseIntArray).size() })
        val m = MultiRoleHandler(14)
        val map = m.first as HashMap<Any?, Any?>
        map[1] = 1
        // The entry for key 2 is added after the first getBackendMap call.
        val snap = m.getBackendMap().also { map[2] = 2 }
        // A second call returns a map equal to the first result, and that result still holds only
        // key 1, so later writes to the backing map are not seen.
        assertEquals(listOf(snap, setOf(1)), listOf(m.getBackendMap(), snap.keys))
        val slot = ListenerSlot()
        // Construction stores the handler itself as the first part of the slot's listener.
        assertSame(MultiRoleHandler(object : EventSource {}, slot), slot.listener!!.first)
        assertEquals("x", MultiRoleHandler(SourceSpec { "x" }, IntArray(0)).first)
    }

    @Test fun providerVersion() {
        listOf("p" to 147400L, "o" to 1L).forEach { (n, v) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = n; longVersionCode = v })
        }
        // Results traced per call: package "p" with 1 gives 2, "p" with 9 gives 1, and "o" with 1
        // gives 1.
        assertEquals(listOf(2, 1, 1), listOf("p" to 1, "p" to 9, "o" to 1).map { MultiRoleHandler(app, it.first).checkProviderVersion(it.second) })
        // A package that is not installed makes the check throw.
        assertThrows(IllegalStateException::class.java) { MultiRoleHandler(app, "q").checkProviderVersion(1) }
    }

    @Test fun backendFactory() {
        val h = MultiRoleHandler(app, 0)
        // Only the name "cct" yields a CctBackendFactory.
        assertEquals(listOf(true, false), listOf("cct", "x").map { h.getBackendFactory(it) is CctBackendFactory })
    }

    @Test fun pending() {
        val r = MultiRoleHandler(15)
        val c = Completion { log += "c" }
        val cb = CodeCallback { code, _ -> log += code }
        // Registers three entries with ids 1 to 3, holding completions c, d and c, all sharing one
        // code callback.
        listOf(c, Completion { log += "d" }, c).forEachIndexed { i, x -> r.addPending(i + 1, x, cb) }
        // Running completion c once per entry that holds it logs "c" twice, without removing those
        // entries.
        r.completePending(c)
        r.flushPending()
        r.flushPending()
        // The first flush calls the callback with each id and then that entry's completion, in
        // insertion order; the second flush adds nothing, so the list was emptied.
        assertEquals(listOf("c", "c", 1, "c", 2, "d", 3, "c"), log)
    }

    @Test fun keyboard() {
        val keys = KeyboardStateResponder()
        val runner = MultiRoleRunner(null, 16)
        val m = BinaryMessenger().apply { setMethodCallHandler("k", MultiRoleHandler(runner)) }
        // With no state set on the runner, any method answers an empty map.
        assertEquals(emptyMap<Any, Any>(), m.send("k", "any")!!.value)
        runner.first = MultiRoleState(1, false).apply { first = arrayOf<KeyResponder>(keys) }
        keys.onKey(7, 97, true)
        val state = m.send("k", "getKeyboardState")!!.value
        assertEquals(mapOf(7L to 97L), state)
        keys.onKey(7, 97, false)
        // The map returned earlier becomes empty after the key is released, so the reply holds the
        // live map rather than a copy.
        assertEquals(emptyMap<Any, Any>(), state)
    }

    @Test fun trim() {
        val f = Array(2000) { StackTraceElement("C", "m", null, it) }
        val t = MultiRoleHandler(arrayOf(StackTraceTrimmer { it })).trim(f)
        // 2000 frames are cut down to 1024, and both the first and the last frame are kept.
        assertEquals(listOf(1024, f[0], f[1999]), listOf(t.size, t[0], t.last()))
        // A trimmer that already returns fewer frames (900) is left as it is.
        assertEquals(900, MultiRoleHandler(arrayOf(StackTraceTrimmer { it.copyOfRange(0, 900) })).trim(f).size)
    }

    /**
     * Manifest whose copy keeps the given keys, so a test can see which keys fetchMetadata passed
     * on.
     */
    class M(val keys: List<*>) : FilterableManifest {
        override fun copy(keys: List<*>) = M(keys)
    }

    @Test fun smallRoles() {
        val h = EventHandler { log += it }
        MultiRoleHandler(2, null, h).dispatch(object : UpdateEvent {})
        MultiRoleHandler(2, h, null).dispatchUpdate(object : StateUpdate {})
        val s = MultiRoleHandler(2, arrayListOf<Any?>(), ListReply { log += it })
        s.sendListResult(arrayListOf(1))
        s.sendEvent(RuntimeException())
        // The list reply wraps the sent result as its first element.
        assertEquals(listOf(1), (log[2] as List<*>)[0])
        // For an exception, the first element is the exception's simple class name.
        assertEquals("RuntimeException", (log[3] as List<*>)[0])
        val clock = object : ClockSource {
            override fun getTimestamp() = 2L
            override fun getCurrentTime() = 3L
        }
        val t = MultiRoleHandler(2, LongMapper { it * 1000 }, clock)
        // Both clock readings go through the mapper: 2→2000 and 3→3000.
        assertEquals(listOf(2000L, 3000L), listOf(t.getTimestamp(), t.getCurrentTime()))
        val m = M(emptyList<Any>())
        val p = MetadataParser { _, _ -> m }
        // With no keys, the parser's manifest is returned as the same object.
        assertSame(m, MultiRoleHandler(2, p, emptyList<Any>()).fetchMetadata(Uri.EMPTY, "".byteInputStream()))
        // With keys, a copy filtered to those keys is returned.
        assertEquals(listOf("k"), (MultiRoleHandler(2, p, listOf("k")).fetchMetadata(Uri.EMPTY, "".byteInputStream()) as M).keys)
    }

    @Test fun store() = runBlocking {
        val h = MultiRoleHandler(2, ContextHolder(app), object : ValueProvider {
            override fun get(): Any = EmptyCoroutineContext
        })
        (h.get() as FileStore).update { it + ("k" to "v") }
        assertEquals(mapOf("k" to "v"), (h.get() as FileStore).read())
        // Overwriting the store file with malformed JSON makes read fall back to an empty map
        // rather than throwing.
        app.filesDir.resolve("datastore/store_1.json").writeText("{")
        assertEquals(emptyMap<String, String>(), (h.get() as FileStore).read())
    }

    @Test fun restartAndFuture() {
        val f = ObjectFutureHolder()
        f.addListener({ log += "heard" }, directExecutor())
        val h = MultiRoleHelper(0, null, null)
        val v = runBlocking {
            launch { f.set("v") }
            // runWith suspends on `f` until the launched coroutine sets it, then resumes with its
            // value.
            suspendCoroutineUninterceptedOrReturn<Any?> { h.runWith(f, null, it) }
        }
        // The value "v" comes back and the listener added earlier still fires once.
        assertEquals(listOf("v", "heard"), listOf(v) + log)
        val failed = Futures.immediateFailedFuture<Any>(IOException())
        // The failed future's cause, an IOException, is rethrown as it is rather than wrapped.
        assertThrows(IOException::class.java) { runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { h.runWith(failed, null, it) } } }
    }

    private val geo = "flutter.baseflow.com/geocoding"
    private val share = "dev.fluttercommunity.plus/share"

    @Test fun localization() {
        val e = FlutterEngine(app)
        // Sends a string-resource request for the French locale and returns the reply.
        val ask = { key: String -> e.dartExecutor.binaryMessenger.send("flutter/localization", "Localization.getStringResource", mapOf("key" to key, "locale" to "fr"))!! }
        assertEquals(listOf("Lanrenix", null), listOf(ask("app_name").value, ask("none").value))
        e.localizationChannel.second = null
        // With the channel's second part cleared, the call is never answered.
        assertEquals(0, ask("app_name").answers)
    }

    @Config(shadows = [SpeedShadow::class])
    @Test fun player() {
        val url = "http://a/b.mp3"
        // Registers a three-second track with no preparation delay for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        val owner = PlayerOwner(ContextHolder(app)).apply { onEvent = { e, _ -> log += e } }
        val p = MultiRoleHandler(owner)
        val mp = p.second as MediaPlayer
        val s = shadowOf(mp) as SpeedShadow
        p.attachPlayer(UrlSource(url))
        p.prepareAsync2()
        p.seekTo2(1000)
        // Prepare and seek report back asynchronously; idling the main looper delivers "prepared"
        // and then "seekComplete".
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf("prepared", "seekComplete"), log)
        assertEquals(listOf(3000, false), listOf(p.getDuration(), p.isDurationUnknown()))
        p.setVolume2(.5f, .5f)
        p.setLooping2(true)
        p.setPlaybackSpeed(2f)
        assertEquals(listOf(.5f, true, 2f), listOf(s.leftVolume, mp.isLooping, mp.playbackParams.speed))
        p.pause2()
        p.configureAudio(AudioContext(stayAwake = true))
        // stayAwake makes the handler take a wake lock.
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        // Setting the speed started the player through SpeedShadow; pause2 then leaves it PAUSED.
        assertEquals(State.PAUSED, s.state)
        p.release()
        assertEquals(State.END, s.state)
    }

    @Test fun share() {
        val act = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
        val m = act.flutterEngine!!.also { PluginRegistrant.register(it) }.dartExecutor.binaryMessenger
        val first = m.send(share, "share", mapOf("text" to "hi"))!!
        val sheet = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("hi", sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The first share has not been answered while the chooser is open.
        assertEquals(0, first.answers)
        val second = m.send(share, "share", mapOf("text" to "x"))!!
        // Starting a second share answers the pending first one with UNAVAILABLE.
        assertEquals(ShareResultManager.UNAVAILABLE, first.value)
        SharePlusPendingIntent().onReceive(act, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("a", "a.B")))
        // The chosen-component broadcast and then an OK result (−1) complete the second share with
        // the flattened component name.
        shadowOf(act).receiveResult(sheet, -1, null)
        assertEquals("a/a.B", second.value)
        // A non-string text argument is reported with the "Share failed" code.
        assertEquals("Share failed", m.send(share, "share", mapOf("text" to 1))!!.errorCode)
        assertTrue(m.send(share, "other", mapOf<Any, Any>())!!.notImplemented)
    }

    @Test fun geocoding() {
        val m = FlutterEngine(app).also { PluginRegistrant.register(it) }.dartExecutor.binaryMessenger
        val g = (m.handlers[geo] as MultiRoleHandler).first as GeocodingHandler
        val call = { method: String, args: Any? -> m.send(geo, method, args)!! }
        val at = mapOf("address" to "Main St")
        assertEquals(true, call("isPresent", null).value)
        val set = call("setLocaleIdentifier", mapOf("localeIdentifier" to "en_US_POSIX")).value
        // Underscore-separated parts become the language, country and variant of the stored
        // locale.
        assertEquals(listOf(true, Locale("en", "US", "POSIX")), listOf(set, g.locale))
        val empty = listOf("placemarkFromAddress", "locationFromAddress").map { call(it, mapOf("address" to "")) }
        // An empty address is rejected with ARGUMENT_ERROR by both lookups, and each call is
        // answered exactly once.
        assertEquals(List(2) { listOf("ARGUMENT_ERROR", 1) }, empty.map { listOf(it.errorCode, it.answers) })
        // With no geocoder results, the error message quotes the address.
        assertEquals("No coordinates found for 'Main St'", call("locationFromAddress", at).errorMessage)
        shadowOf(g.geocoder).setFromLocation(listOf(Address(Locale.US).apply { latitude = 1.0; longitude = 2.0; locality = "T" }))
        assertEquals(1.0, (call("locationFromAddress", at).value as List<Map<*, *>>)[0]["latitude"])
        val coords = mapOf("latitude" to 1.0, "longitude" to 2.0)
        assertEquals(listOf("T", "T"), listOf(call("placemarkFromAddress", at), call("placemarkFromCoordinates", coords)).map { (it.value as List<Map<*, *>>)[0]["locality"] })
        shadowOf(g.geocoder).setErrorMessage("down")
        // Robolectric's geocoder error makes the lookup throw an IOException, which is reported as
        // IO_ERROR.
        assertEquals("IO_ERROR", call("placemarkFromCoordinates", coords).errorCode)
    }
}
