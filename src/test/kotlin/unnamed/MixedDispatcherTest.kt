/*
 * Unit tests for MixedDispatcher, built around many kinds of delegate, often with an integer that
 * selects the role. The roles include a camera stream-sharing config, a message writer, a
 * coroutine scope, a quirk lookup, callbacks and a flow. Others are a crash payload builder, a
 * binder client, a billing result handler and method-channel dispatchers for platform views, text
 * actions, spell check and text input. The of helper uses kind 0. call wraps a method name and
 * arguments in a ChannelCall and returns the RecordedReply, so tests can read value, error and
 * notImplemented.
 */
package unnamed

import android.content.*
import android.content.pm.ApplicationInfo
import android.graphics.*
import android.os.*
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.editing.TextInputPlugin
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.*
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MixedDispatcherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val point = Point(3, 4)

    private fun of(d: Any?) = MixedDispatcher(d, 0)

    private fun MixedDispatcher.call(m: String, a: Any? = null) = RecordedReply().also { onMethodCall(ChannelCall(m, a), it) }

    @Test
    fun streamSharingConfig() {
        val c = MutableConfig()
        val d = MixedDispatcher(c)
        val name = TargetOptions.TARGET_NAME
        val first = c.retrieveOption(name, null)
        // Building the dispatcher marks the config as a stream-sharing capture.
        assertEquals(CaptureKind.STREAM_SHARING, c.retrieveOption(UseCaseConfiguration.CAPTURE_KIND, null))
        MixedDispatcher(c)
        val snap = (d.getId() as SharedStreamConfig).snapshot
        c.insertOption(name, "x")
        // getId gives a snapshot taken at construction, so a later change to the live config does
        // not show in it.
        assertEquals(first, snap.retrieveOption(name, null))
        assertSame(c, d.getTarget())
        c.insertOption(TargetOptions.TARGET_CLASS, String::class.java)
        // Once a target class of String is set, constructing over the config throws.
        assertThrows(IllegalArgumentException::class.java) { MixedDispatcher(c) }
    }

    @Test
    fun writeMessage() {
        val out = ByteArrayOutputStream()
        val body = byteArrayOf(7, 8, 9)
        val msg = object : LiteMessage {
            override fun serializedSize(schema: MessageSchema) = body.size
        }
        MixedDispatcher(CodedSink(out)).writeMessage(16, msg, object : MessageSchema {
            override fun writeTo(message: LiteMessage, writer: MixedDispatcher) = (writer.delegate as CodedSink).writeRawBytes(body)
        })
        // Expected output: the key for field 16 as a length-delimited field, 16*8+2 = 130, written
        // as the varint bytes -126 and 1. Then comes the length 3 from serializedSize, then the
        // body the schema writes.
        assertArrayEquals(byteArrayOf(-126, 1, 3, 7, 8, 9), out.toByteArray())
    }

    @Test
    fun supervisorScope() = runBlocking {
        val scope = MixedDispatcher(13).delegate as CoroutineScope
        val gate = CompletableDeferred<Int>()
        val sibling = scope.async { gate.await() }
        // A failing child, its error absorbed by the handler, must not cancel the sibling still
        // waiting on gate.
        scope.launch(CoroutineExceptionHandler { _, _ -> }) { error("x") }.join()
        gate.complete(1)
        assertEquals(1, sibling.await())
    }

    @Test
    fun quirkLookup() {
        assertNull(MixedDispatcher(0).delegate)
        val q = ExtraCroppingQuirk()
        QuirkRegistry.setQuirks(listOf("a", q))
        // Kind 1 returns the registered quirk and passes over the string entry; the registry is
        // emptied afterwards so other tests start without quirks.
        assertSame(q, MixedDispatcher(1).delegate)
        QuirkRegistry.setQuirks(emptyList())
    }

    @Test
    fun callbacks() {
        var runs = 0
        of(Runnable { runs++ }).onSuccess(null)
        val op = PendingOperation()
        var finishedFirst = false
        // Reads finished at the moment the completion finishes, so the check shows finished is set
        // before completion.
        op.completion.invokeOnCompletion { finishedFirst = op.finished }
        of(op).onComplete()
        val updates = ArrayList<StateUpdate>()
        val u = object : StateUpdate {}
        of(StateHolder(UpdateStore { updates += it })).onUpdate(u)
        assertEquals(1, runs)
        assertTrue(finishedFirst)
        assertEquals(listOf(u), updates)
    }

    @Test
    fun collapseMenus() {
        val told = ArrayList<String>()
        // Each toolbar's menu host gets a provider that appends the toolbar's tag when invoked.
        fun bar(tag: String) = Toolbar().apply { menuHostHelper.menuProviders.add(MenuProviderEntry { told += tag }) }
        val t = bar("p")
        t.menuBuilderCallback = of(bar("x"))
        of(t).collapseMenus(MenuModel())
        t.menuView.presenter = Toolbar.MenuPresenter().apply { overflowShowing = true }
        of(t).collapseMenus(MenuModel())
        // Across both calls, the toolbar's own provider runs once and the callback toolbar's runs
        // twice; the second call differs only in the overflow menu being open.
        assertEquals(listOf("p", "x", "x"), told)
    }

    @Test
    fun flows() {
        val got = ArrayList<Any?>()
        val block: suspend (SafeValueCollector) -> Unit = { it.emit(1); it.emit(2) }
        runBlocking { MixedDispatcher(of(block), 6).collect { got += it } }
        // Values reach the collector in the order the block emits them.
        assertEquals(listOf(1, 2), got)
        var safe: SafeSink? = null
        val bad: suspend (SafeValueCollector) -> Unit = { safe = it; error("x") }
        assertThrows(IllegalStateException::class.java) { runBlocking { of(bad).collect {} } }
        // A failing block's error reaches the caller, and the collector handed to the block is
        // released.
        assertTrue(safe!!.released)
    }

    @Test
    fun crashPayload() {
        val lib = "/data/app/libapp.so"
        val id = "00112233445566778899aabbccddeeff"
        // The first and third frames share libapp's build id; the middle frame is outside the
        // in-app prefix and has build id zz.
        val report = NativeCrashReport(
            listOf(
                NativeFrame(0x7f4000, 0x1000, lib, "main", 0x20, id),
                NativeFrame(0x10, 0x10, "/system/libc.so", buildId = "zz"),
                NativeFrame(0x7f4100, 0x1100, lib, buildId = id),
            ),
            "arm64", signalName = "SIGSEGV", faultAddress = 0x10,
        )
        val p = of(arrayListOf("/data/app")).buildEventPayload(report)
        val e = (p["\$exception_list"] as List<*>)[0] as Map<*, *>
        assertEquals("NativeCrash" to "SIGSEGV at 0x10", e["type"] to e["value"])
        val frames = (e["stacktrace"] as Map<*, *>)["frames"] as List<Map<*, *>>
        // in_app is true for the paths under /data/app.
        assertEquals(listOf(true, false, true), frames.map { it["in_app"] })
        val top = frames[2]
        // The first frame appears last in the list: 0x7f3000 is 0x7f4000 less 0x1000, 0x7f3fe0 is
        // 0x7f4000 less 0x20, and the instruction address is 0x7f4000 plus one.
        assertEquals(listOf("0x7f4001", "0x7f3000", "0x7f3fe0", "libapp.so"), listOf("instruction_addr", "image_addr", "symbol_addr", "module").map { top[it] })
        val images = p["\$debug_images"] as List<Map<*, *>>
        // One image for the shared build id; its first three groups come byte-reversed, so
        // 00112233 becomes 33221100 and 4455 becomes 5544.
        assertEquals(listOf("33221100-5544-7766-8899-aabbccddeeff"), images.map { it["debug_id"] })
    }

    @Test
    fun appSetIdFailure() {
        val q = LinkedBlockingQueue<Any?>()
        of(q).onFailure(RuntimeException("x"))
        // A failure puts an empty string on the queue and sets fetchStatus to -1.0.
        assertEquals("", q.poll())
        assertEquals(-1.0, AppSetIdUtils.fetchStatus, 0.0)
    }

    @Test
    fun localizedString() {
        val ctx = object : ContextWrapper(app) {
            // The package name is changed to android, so string names are looked up in that
            // package.
            override fun getPackageName() = "android"
        }
        val d = of(LocaleHelper(ctx))
        assertEquals("Cancel", d.getLocalizedString("cancel", null))
        assertEquals("Abbrechen", d.getLocalizedString("cancel", "de"))
        // A null locale gives the default English text; a missing name gives null.
        assertNull(d.getLocalizedString("no_such_string", "de"))
    }

    @Test
    fun providersAndHelpers() {
        val made = MixedDispatcher.create(5)
        val w = made.get() as DependencyWrapper
        assertEquals(SizeSpec(5), w.dependency)
        // Each get builds a new wrapper holding SizeSpec(5).
        assertNotSame(w, made.get())
        // -1 is printed as its 64 unsigned bits, sixteen f digits.
        assertEquals("0xffffffffffffffff", MixedDispatcher.toHexString(-1))
        MixedDispatcher.logError(RuntimeException())
        assertEquals("java.lang.RuntimeException", ShadowLog.getLogsForTag("bi5")[0].msg)
    }

    private class Remote(val status: Int) : Binder() {
        val seen = ArrayList<Any?>()

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("svc")
            // After the interface token check, records the code, the flags, an int and a Point,
            // read in that order.
            seen.addAll(listOf(code, flags, data.readInt(), Point.CREATOR.createFromParcel(data)))
            if (code == 63) {
                // For code 63 the call carries a callback binder and a string; the fake answers
                // through the callback with its status and the text no.
                val cb = data.readStrongBinder()
                seen += data.readString()
                val p = Parcel.obtain().apply { writeInterfaceToken(TaskResultBinder.DESCRIPTOR); writeInt(status); writeString("no") }
                cb.transact(1, p, null, 0)
                reply!!.writeNoException()
            }
            return true
        }
    }

    @Test
    fun binderCalls() {
        val r = Remote(0)
        val t = TaskCompletionSource<Any?>()
        MixedDispatcher(point, 26).accept(ServiceClient(ServiceProxy(r, "svc")), t)
        // Kind 26 sends transaction 1 with flag 1 (one-way) and completes the task.
        assertEquals(listOf(1, 1, 1, point), r.seen)
        assertTrue(t.isComplete)
        val r2 = Remote(8)
        val t2 = TaskCompletionSource<Any?>()
        of(point).accept(ServiceClient(ServiceProxy(r2, "svc")), t2)
        // Kind 0 sends transaction 63 with a callback; the null is the string read after it, and
        // status 8 fails the task with a RemoteException.
        assertEquals(listOf(63, 0, 1, point, null), r2.seen)
        assertTrue(t2.exception is RemoteException)
    }

    @Test
    fun billingResult() {
        val a = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
        val got = ArrayList<Int>()
        a.resultReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle?) {
                got += code
            }
        }
        val d = of(a)
        val tag = a.javaClass.simpleName
        // RESULT_OK with response code 0 forwards 0 and logs nothing.
        d.onActivityResult(ActivityOutcome(-1, Intent().putExtra("RESPONSE_CODE", 0)))
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty())
        // A cancelled result without data forwards 6, logs both codes and finishes the activity.
        d.onActivityResult(ActivityOutcome(0, null))
        assertEquals(listOf(0, 6), got)
        assertTrue(ShadowLog.getLogsForTag(tag).any { it.msg.endsWith("resultCode: 0 and billing's responseCode: 6") })
        assertTrue(a.isFinishing)
    }

    @Test
    fun platformViews() {
        // RTL support must be on for the requested layout direction to take effect.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        val c = ViewHostController(app)
        val v = View(app)
        var touched = -1
        v.setOnTouchListener { _, e -> touched = e.action; true }
        val made = ArrayList<Any?>()
        c.registry.factories["t"] = object : ViewFactory(ChannelCodecs.DEFAULT) {
            override fun create(context: Context, args: Any?) = object : PlatformView {
                override fun getView() = v
                override fun dispose() { made += "disposed" }
            }.also { made += args }
        }
        val d = MixedDispatcher(SystemChannel(HandlerBridge(c)), 7)
        val rtl = View.LAYOUT_DIRECTION_RTL
        // The params bytes are decoded by the factory's codec; made shows them arriving as hi.
        d.call("create", mapOf("id" to 1, "viewType" to "t", "direction" to rtl, "params" to byteArrayOf(7, 2, 104, 105)))
        assertEquals(rtl, v.layoutDirection)
        val coords = listOf(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 5.0, 6.0)
        // A touch with one pointer, placed by coords, reaches the view as action 0, ACTION_DOWN.
        d.call("touch", listOf(1, 0, 0, 0, 1, listOf(listOf(0, 1)), listOf(coords), 0, 0, 1.0, 1.0, 0, 0, 0, 0, 0))
        assertEquals(0, touched)
        assertEquals(false, d.call("isSurfaceControlEnabled").value)
        d.call("dispose", mapOf("id" to 1))
        assertEquals(listOf("hi", "disposed"), made)
        // clearFocus on the disposed id gives an error.
        assertEquals("error", d.call("clearFocus", 1).errorCode)
        assertTrue(d.call("create", mapOf("id" to 2, "viewType" to "u", "direction" to 0)).errorMessage!!.contains("unregistered type: u"))
        assertTrue(d.call("foo").notImplemented)
        // With no handler, the dispatcher sends no reply at all.
        assertEquals(0, MixedDispatcher(SystemChannel(), 7).call("foo").answers)
    }

    @Test
    fun textActionsAndSpellCheck() {
        val h = object : TextActionHandler, SpellCheckHandler {
            override fun queryTextActions() = mapOf("a" to "A")
            override fun processTextAction(id: String, text: String, readOnly: Boolean, reply: ReplyHandler) = reply.success(id + text + readOnly)
            override fun initiateSpellCheck(locale: String, text: String, reply: ReplyHandler) = throw IllegalStateException("x")
        }
        val pt = MixedDispatcher(SystemChannel(h), 9)
        val sc = MixedDispatcher(HandlerBridge(h), 18)
        assertEquals(mapOf("a" to "A"), pt.call("ProcessText.queryTextActions").value)
        // The argument list maps to id, text and readOnly, joined here as 1, t, true.
        assertEquals("1ttrue", pt.call("ProcessText.processTextAction", arrayListOf("1", "t", true)).value)
        // An exception thrown by the handler comes back as an error carrying its message.
        assertEquals("x", sc.call("SpellCheck.initiateSpellCheck", arrayListOf("en", "t")).errorMessage)
        assertTrue(sc.call("foo").notImplemented)
    }

    @Test
    fun textInput() {
        val p = TextInputPlugin(View(app))
        val d = of(SystemChannel(CallbackAdapter(p)))
        val imm = shadowOf(p.inputMethodManager)
        d.call("TextInput.setClient", JSONArray("[3, {inputType: {name: 'TextInputType.text'}}]"))
        assertEquals(3, p.inputTarget.id)
        d.call("TextInput.show")
        assertTrue(imm.isSoftInputVisible)
        d.call("TextInput.hide")
        assertFalse(imm.isSoftInputVisible)
        d.call("TextInput.setEditableSizeAndTransform", JSONObject("{width: 2, height: 3, transform: [1,0,0,0,0,1,0,0,0,0,1,0,10,20,0,1]}"))
        // The transform is an identity scale with translation 10, 20 in elements 12 and 13.
        // Corners (0,0) and (2,3) map to (10,20) and (12,23), and density 1 keeps the pixel
        // values.
        assertEquals(Rect(10, 20, 12, 23), p.lastClientRect)
        d.call("TextInput.clearClient")
        assertEquals(InputTargetType.NO_TARGET, p.inputTarget.value)
        assertNull(p.configuration)
        // A configuration without inputType fails setClient with an error.
        assertEquals("error", d.call("TextInput.setClient", JSONArray("[1, {}]")).errorCode)
        assertTrue(d.call("TextInput.setStyle").notImplemented)
    }
}
