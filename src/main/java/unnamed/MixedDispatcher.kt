/*
 * Routes many unrelated callback interfaces through one class, whose behavior depends on an
 * integer kind and an untyped delegate that each constructor fixes. collect, accept and
 * onMethodCall pick a branch by kind. Most other overrides assume one delegate type and cast
 * without checking, so a call only works on an instance built with the matching constructor and
 * kind. The branches cover stream-sharing use-case config, platform-channel calls (platform views,
 * text processing, spell check, text input), native crash payloads, binder requests, billing
 * activity results and protobuf-style message writing. The only state shared across calls is kind
 * and delegate; the companion helpers keep none.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.view.MenuItem
import android.view.WindowInsets

import androidx.appcompat.widget.Toolbar
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk

import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.TaskCompletionSource

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each interface method reads delegate through a cast, so calling a method meant for another
 * delegate type throws ClassCastException instead of doing nothing.
 */
class MixedDispatcher : UpdateListener, ValueFlow, CallHandler, ValueProvider, RemoteCall, ConfigBuilder,
    StreamObserver, MenuCallback, OnFailureListener, SuccessCallback, ResultCallback {

    /**
     * Fixed at construction: 19 from the config constructor, 27 from the sink constructor, any
     * caller value from the Int constructors, and 15 from create(). Only collect (6), accept (26)
     * and onMethodCall (7, 9, 18) branch on it.
     */
    @JvmField
    val kind: Int

    /**
     * Nullable and mutable, but only the constructors assign it here; the Int constructor leaves
     * it null for kind 24.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Prepares a mutable use-case config for stream sharing. It checks the target class, then
     * forces the capture kind and target class, and adds a generated target name only when none
     * exists.
     */
    constructor(config: MutableConfig) {
        kind = 19
        delegate = config

        val targetClassOption = TargetOptions.TARGET_CLASS
        // A null stored class passes; only a different non-null class throws. Running this twice
        // on the same config is therefore allowed, since the first run stores SharedStreamUseCase.
        val currentTargetClass: Class<*>? = config.retrieveOption(targetClassOption, null) as Class<*>?
        if ((currentTargetClass != null) && (currentTargetClass != SharedStreamUseCase::class.java)) {
            throw IllegalArgumentException("Invalid target class configuration for $this: $currentTargetClass")
        }

        // The inserts come after the check, so a rejected config leaves this constructor
        // unchanged.
        config.insertOption(UseCaseConfiguration.CAPTURE_KIND, CaptureKind.STREAM_SHARING)
        config.insertOption(targetClassOption, SharedStreamUseCase::class.java)

        // Set a default target name only if none has been set yet
        val targetNameOption = TargetOptions.TARGET_NAME
        if (config.retrieveOption(targetNameOption, null) == null) {
            // The name is the canonical class name, a hyphen and a random UUID, so two configs
            // prepared here get distinct default names while an existing name is never
            // overwritten.
            config.insertOption(
                targetNameOption,
                SharedStreamUseCase::class.java.getCanonicalName() + "-" + UUID.randomUUID()
            )
        }
    }

    /**
     * Registers this instance as the sink's writer; writeMessage later passes the same object to
     * schema.writeTo.
     */
    constructor(output: CodedSink) {
        kind = 27
        delegate = output
        output.writer = this
    }

    /**
     * Kind 13 gets an IO-dispatched scope with a SupervisorJob, so one failed child does not
     * cancel the others. Kind 24 keeps delegate null. Any other kind stores the ExtraCroppingQuirk
     * lookup result through a nullable cast.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                delegate = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }

            24 -> {
            }

            else -> {
                val quirk = QuirkRegistry.getQuirks().find(ExtraCroppingQuirk::class.java) as ExtraCroppingQuirk?
                delegate = quirk
            }
        }
    }

    /**
     * Stores both values without checks, so the caller must pair kind with a delegate of the type
     * the matching methods cast to.
     */
    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * The result value is ignored; success only triggers the stored DeferredAction.
     */
    override fun onSuccess(result: Any?) {
        (delegate as DeferredAction).run()
    }

    /**
     * Forwards a menu change to the toolbar's menu providers, then passes the collapse on to the
     * toolbar's dropdown callback.
     */
    override fun collapseMenus(menu: MenuModel) {
        val toolbar: Toolbar = delegate as Toolbar
        val mainMenu = toolbar.menuView.presenter
        // Menu providers are told only when mainMenu is null or its overflow menu is not showing;
        // the dropdown menu below is collapsed either way.
        if ((mainMenu == null) || !mainMenu.isOverflowMenuShowing()) {
            // Providers are notified in the helper's list order, and each entry must be a
            // MenuProviderEntry.
            for (provider in toolbar.menuHostHelper.menuProviders) {
                (provider as MenuProviderEntry).host.onMenuChanged(menu)
            }
        }
        val dropdownMenu = toolbar.menuBuilderCallback
        // Without a dropdown callback, only the providers (if notified) see the change.
        if ((dropdownMenu != null)) {
            dropdownMenu.collapseMenus(menu)
        }
    }

    /**
     * Valid only on an instance from the config constructor or another one holding a
     * MutableConfig.
     */
    override fun getTarget(): MutableConfig {
        return delegate as MutableConfig
    }

    /**
     * Kind 6 wraps the collector in ForwardingCollector(collector, 1) and collects from a stored
     * flow. Every other kind treats delegate as a suspend block that receives a SafeValueCollector
     * bound to the caller's coroutine context.
     */
    override suspend fun collect(collector: ValueCollector) {
        when (kind) {
            6 -> {
                (delegate as ValueFlow).collect(ForwardingCollector(collector, 1))
            }

            else -> {
                // Run the stored block on a wrapping collector and release it afterwards
                val safeCollector = SafeValueCollector(collector, coroutineContext)
                try {
                    (delegate as suspend (SafeValueCollector) -> Unit).invoke(safeCollector)
                } finally {
                    // Runs in finally, so the release also happens when the block throws or the
                    // coroutine is cancelled.
                    safeCollector.releaseIntercepted()
                }
            }
        }
    }

    /**
     * Turns a native crash report into an event property map: an exception list, a fatal level
     * and, when any frame has a parsable build id, debug images. Frames come out in reverse of
     * report order. delegate must be a list of String module-path prefixes that mark frames as
     * in-app.
     */
    fun buildEventPayload(report: NativeCrashReport): LinkedHashMap<String, Any?> {
        val frames: MutableList<MutableMap<String, Any>> = ArrayList()
        val debugImages: MutableMap<Pair<String, Long>, MutableMap<String, Any>> = LinkedHashMap()

        val allFrames: Collection<*> = report.frames
        // Zero or one frame needs no reversal. Larger collections are copied by toMutableList
        // before Collections.reverse, so report.frames itself is never reordered.
        val orderedFrames: List<*> = if (allFrames.size <= 1) {
            allFrames.toList()
        } else {
            val reversed = allFrames.toMutableList()
            Collections.reverse(reversed)
            reversed
        }

        for (item in orderedFrames) {
            val frame: NativeFrame = item as NativeFrame
            val instructionAddr: Long = frame.absoluteAddress
            val moduleName: String? = frame.modulePath
            // Module load base is the absolute address minus the relative one, e.g. 0x7f001234 -
            // 0x1234 = 0x7f000000.
            val imageBase: Long = instructionAddr - frame.relativeAddress
            val frameMap: MutableMap<String, Any> = LinkedHashMap()
            frameMap.put("platform", "native")
            // The instruction address is written one above the frame's absolute address, so
            // 0x7f001234 is stored as "0x7f001235", while image_addr uses the unshifted base.
            frameMap.put("instruction_addr", toHexString(1L + instructionAddr))
            frameMap.put("image_addr", toHexString(imageBase))

            var isInApp = false
            if (moduleName != null) {
                // A null module path never counts as in-app, and an empty prefix list leaves every
                // frame out of app.
                val inAppPrefixes = delegate as ArrayList<*>
                if (!inAppPrefixes.isEmpty()) {
                    for (prefix in inAppPrefixes) {
                        // Case-sensitive prefix test; the first match stops the scan, e.g. prefix
                        // /data/app matches /data/app/x/lib.so.
                        if (moduleName.startsWith(prefix as String, false)) {
                            isInApp = true
                            break
                        }
                    }
                }
            }
            frameMap.put("in_app", isInApp)

            // Every frame built here is marked non-synthetic.
            frameMap.put("synthetic", false)

            val symbolName: String? = frame.symbolName
            if (symbolName != null) {
                frameMap.put("function", symbolName)
                frameMap.put("client_resolved", true)
                // Symbol start is the instruction address minus the symbol offset, e.g. 0x7f001234
                // - 0x34 = 0x7f001200; the unshifted address is used here too.
                frameMap.put("symbol_addr", toHexString(instructionAddr - frame.symbolOffset))
            }

            if (moduleName != null) {
                // Keeps only the text after the last slash, e.g. /system/lib64/libc.so gives
                // libc.so; a path without a slash is kept whole.
                frameMap.put(
                    "module",
                    moduleName.substringAfterLast('/', moduleName)
                )
            }

            frames.add(frameMap)

            val debugId: String? = frame.buildId
            if (debugId != null) {
                // The build id bytes laid out as a UUID, with the first three groups byte-swapped
                val uuidFromBuildId: String? = run {
                    // Ids that are empty, one character long or of odd length give no UUID. At
                    // most the first 16 byte pairs are parsed, so an 8-character id fills bytes 0
                    // to 3 and leaves the rest zero.
                    if (debugId.length >= 2 && debugId.length % 2 == 0) {
                        val bytes = ByteArray(16)
                        val count = Math.min(debugId.length / 2, 16)
                        for (i in 0 until count) {
                            val offset = i * 2
                            // A pair that is not hex aborts the whole conversion through
                            // return@run with null, so that frame contributes no debug image.
                            val parsed: Int = debugId.substring(offset, offset + 2).toIntOrNull(16)
                                ?: return@run null
                            bytes[i] = parsed.toByte()
                        }
                        // Byte order per group: bytes 3,2,1,0; then 5,4; then 7,6; then 8,9 as
                        // stored.
                        val group1 = HexDigits.ofByte(bytes, 3) + HexDigits.ofByte(bytes, 2) +
                            HexDigits.ofByte(bytes, 1) + HexDigits.ofByte(bytes, 0)
                        val group2 = HexDigits.ofByte(bytes, 5) + HexDigits.ofByte(bytes, 4)
                        val group3 = HexDigits.ofByte(bytes, 7) + HexDigits.ofByte(bytes, 6)
                        val group4 = HexDigits.ofByte(bytes, 8) + HexDigits.ofByte(bytes, 9)
                        // The fifth group appends bytes 10 through 15 in order through
                        // ByteHexTransform, with no separators between them.
                        group1 + "-" + group2 + "-" + group3 + "-" + group4 + "-" +
                            IntRange(10, 15).joinToString("", transform = ByteHexTransform(bytes, 16))
                    } else {
                        null
                    }
                }
                if (uuidFromBuildId != null) {
                    // Keyed by debug id and image base: many frames from one loaded module add one
                    // image, and the same build loaded at two bases adds two.
                    val key: Pair<String, Long> = Pair<String, Long>(uuidFromBuildId, imageBase)
                    if (!debugImages.containsKey(key)) {
                        val imageMap: MutableMap<String, Any> = LinkedHashMap()
                        imageMap.put("debug_id", uuidFromBuildId)
                        imageMap.put("code_id", debugId)
                        imageMap.put("image_addr", toHexString(imageBase))
                        imageMap.put("type", "elf")
                        if (moduleName != null) {
                            imageMap.put("code_file", moduleName)
                        }
                        val arch: String? = report.arch
                        if (arch != null) {
                            imageMap.put("arch", arch)
                        }
                        debugImages.put(key, imageMap)
                    }
                }
            }
        }

        val exceptionMap: MutableMap<String, Any?> = LinkedHashMap()
        // A report without an exception type falls back to NativeCrash.
        val exceptionType = if (report.exceptionType != null) report.exceptionType else "NativeCrash"
        exceptionMap.put("type", exceptionType)

        // Priority: the report message, then "signal at address" when both are present (e.g.
        // SIGSEGV at 0x10), then the signal alone, then Native crash.
        val message: String? = if (report.message != null) {
            report.message
        } else {
            val signal: String? = report.signalName
            val faultAddress: Long? = report.faultAddress
            if ((signal != null) && (faultAddress != null)) {
                "$signal at ${toHexString(faultAddress)}"
            } else {
                if (signal != null) signal else "Native crash"
            }
        }
        exceptionMap.put("value", if (message != null) message else "Native crash")

        // Every payload built here marks the crash as unhandled, with mechanism type signal.
        val mechanism = mapOf(Pair("handled", false), Pair("synthetic", false), Pair("type", "signal"))
        exceptionMap.put("mechanism", mechanism)

        val threadId: Number? = report.threadId
        if (threadId != null) {
            // Any Number is widened or narrowed to Long, e.g. Int 42 becomes 42L.
            exceptionMap.put("thread_id", threadId.toLong())
        }

        // The stacktrace key is omitted entirely when the report has no frames.
        if (!frames.isEmpty()) {
            exceptionMap.put(
                "stacktrace",
                mapOf(Pair("type", "raw"), Pair("frames", frames))
            )
        }

        val properties: LinkedHashMap<String, Any?> = LinkedHashMap()
        // The dollar sign is escaped so the key literally starts with $ rather than starting a
        // Kotlin template.
        properties.put("\$exception_list", listOf(exceptionMap))
        properties.put("\$exception_level", "fatal")

        if (!debugImages.isEmpty()) {
            // Values come out in first-seen frame order, because debugImages is a LinkedHashMap.
            properties.put("\$debug_images", debugImages.values.toList())
        }

        return properties
    }

    /**
     * finish() runs before the completion is completed with null, so anything chained on
     * completion runs after the operation has finished.
     */
    override fun onComplete() {
        val loadingSink: PendingOperation = delegate as PendingOperation
        loadingSink.finish()
        loadingSink.completion.complete(null)
    }

    /**
     * Start, subscribe and error events are ignored; of the stream callbacks, only onComplete
     * acts.
     */
    override fun onStart() {
    }

    override fun onSubscribe(handle: StreamHandle) {
    }

    override fun onError(error: Throwable) {
    }

    /**
     * The completable must be a TaskCompletionSource. Kind 26 sends a one-way transaction and
     * resolves the source with null right after sending. Any other kind does not complete the
     * source here; it hands the source to a TaskResultBinder sent along with the request.
     */
    override fun accept(client: Any?, completable: Any?) {
        val source = completable as TaskCompletionSource<Any?>
        when (kind) {
            26 -> {
                val proxy = (client as RemoteClient).getService() as PrimaryServiceProxy
                val request = delegate as RequestPayload
                val parcel: Parcel = proxy.newRequest()
                ParcelWriter.writeTyped(parcel, request)
                try {
                    // FLAG_ONEWAY: the call does not wait for a reply, and the reply parcel is null.
                    proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    // The parcel is recycled even if transact throws; the exception then
                    // propagates and setResult is skipped.
                    parcel.recycle()
                }
                source.setResult(null)
            }

            else -> {
                val serviceClient = client as ServiceClient
                val request = delegate as ServiceRequest
                val proxy = serviceClient.getService() as SecondaryServiceProxy
                val callback = TaskResultBinder(0, source)
                val parcel: Parcel = proxy.obtainRequest()
                ParcelHelper.writeTyped(parcel, request)
                // Parcel layout for this path is the typed request, the callback binder, then a
                // null string, sent with code 63.
                parcel.writeStrongBinder(callback)
                parcel.writeString(null)
                proxy.sendRequest(parcel, 63)
            }
        }
    }

    /**
     * Writes a length-delimited field: a tag with wire type 2, the body size as a varint, then the
     * body. The size must be known first because the prefix precedes the bytes. In protobuf
     * encoding, field 3 gets tag (3 << 3) | 2 = 26.
     */
    @Throws(IOException::class)
    fun writeMessage(fieldNumber: Int, message: Any?, schema: MessageSchema) {
        val output = delegate as CodedSink
        val value = message as LiteMessage
        output.writeTag(fieldNumber, 2)
        output.writeVarint(value.serializedSize(schema))
        schema.writeTo(value, this)
    }

    /**
     * Wraps a ConfigSnapshot of the delegate config in a SharedStreamConfig; the delegate must be
     * the MutableConfig from the config constructor.
     */
    override fun getId(): UseCaseConfiguration {
        return SharedStreamConfig(ConfigSnapshot.from(delegate as MutableConfig))
    }

    /**
     * Passes the billing response code and the intent extras to the activity's receiver if one is
     * set, logs a warning on any non-OK outcome, then finishes the activity.
     */
    override fun onActivityResult(result: Any?) {
        val activity = delegate as ProxyBillingActivityV2
        val outcome = result as ActivityOutcome
        val data = outcome.data
        val responseCode = BillingLog.resultFromIntent(data, "ProxyBillingActivityV2").responseCode
        val receiver = activity.resultReceiver
        if (receiver != null) {
            // A missing result intent sends null extras, but the response code is still delivered.
            receiver.send(responseCode, if (data == null) null else data.getExtras())
        }
        val resultCode = outcome.resultCode
        // A result code other than RESULT_OK or a billing code other than OK logs a warning, but
        // the activity is finished in every case.
        if (resultCode != Activity.RESULT_OK || responseCode != BillingLog.OK) {
            BillingLog.warn(
                "ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: " + resultCode +
                    " and billing's responseCode: " + responseCode
            )
        }
        activity.finish()
    }

    /**
     * Logs the failure, sets the shared fetch status to -1.0 and offers a value to the queue.
     * offer never blocks; on a full bounded queue it returns false and the value is dropped.
     */
    override fun onFailure(e: Exception) {
        AppSetIdUtils.logger.error("Utils: fetch app set id failed with exception: " + AppSetIdUtils.describe(e))
        AppSetIdUtils.fetchStatus = -1.0
        (delegate as LinkedBlockingQueue<Any?>).offer("")
    }

    /**
     * Looks up a string resource by name, resolved in languageTag's locale when one is given and
     * in the context's current configuration otherwise. getIdentifier returns 0 for an unknown
     * name, which becomes null here.
     */
    fun getLocalizedString(resourceOverride: String, languageTag: String?): String? {
        val context: Context = (delegate as LocaleHelper).context
        var localizedContext = context

        if (languageTag != null) {
            val targetLocale: Locale? = LocaleHelper.localeFor(languageTag)
            // Copying the configuration keeps the context's own one unchanged; only the locale
            // differs in the derived context.
            val config: Configuration = Configuration(context.getResources().getConfiguration())
            config.setLocale(targetLocale)
            localizedContext = context.createConfigurationContext(config)
        }

        // The package name comes from the base context; the identifier lookup and the string come
        // from the localized one.
        val packageName: String = context.getPackageName()
        val resourceId = localizedContext.getResources().getIdentifier(resourceOverride, "string", packageName)

        return if (resourceId != 0) {
            localizedContext.getResources().getString(resourceId)
        } else {
            null
        }
    }

    /**
     * Hands every update to the holder's store; kind plays no part here.
     */
    override fun onUpdate(update: StateUpdate) {
        (delegate as StateHolder).store.submit(update)
    }

    /**
     * Kind 7 serves platform-view calls, 9 text-processing actions, 18 spell check, and any other
     * kind text input. In every branch a null handler means the call gets no reply at all.
     */
    override fun onMethodCall(call: PlatformCall, result: PlatformResult) {
        when (kind) {
            7 -> {
                val channel = delegate as ViewChannel
                if ((channel.handler as HandlerBridge?) != null) {
                    val method = call.method
                    val arguments = call.arguments
                    when (method) {
                        "create" -> {
                            val params = arguments as Map<*, *>
                            // The params entry is optional; without it the factory receives null
                            // creation arguments.
                            val buffer: ByteBuffer? = if (params.containsKey("params")) {
                                ByteBuffer.wrap(params.get("params") as ByteArray)
                            } else {
                                null
                            }
                            try {
                                val id = params.get("id") as Int
                                val viewType = params.get("viewType") as String?
                                val direction = params.get("direction") as Int
                                val controller = (channel.handler as HandlerBridge).target as ViewHostController
                                val factory = controller.registry.factories.get(viewType)
                                // An unknown view type throws, and the catch below turns it into
                                // an error reply carrying the stack trace.
                                if (factory == null) {
                                    throw IllegalStateException(
                                        "Trying to create a platform view of unregistered type: " + viewType
                                    )
                                }
                                val creationArgs: Any? = if (buffer != null) factory.argsCodec.decode(buffer) else null
                                val platformView = factory.create(controller.context, creationArgs)
                                val view = platformView.getView()
                                if (view == null) {
                                    throw IllegalStateException(
                                        "PlatformView#getView() returned null, but an Android view reference was expected."
                                    )
                                }
                                // The view gets its direction before being stored under its id,
                                // and success is sent only after the store.
                                view.setLayoutDirection(direction)
                                controller.views.put(id, platformView)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "clearFocus" -> {
                            val id = arguments as Int
                            try {
                                (channel.handler as HandlerBridge).clearFocus(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "touch" -> {
                            // Sixteen positional arguments in a fixed order. Indices 9 and 10
                            // arrive as Double and are narrowed to Float; index 15 is any Number
                            // converted to Long.
                            val args = arguments as List<*>
                            val touch = TouchEvent(
                                args[0] as Int, args[1] as Number, args[2] as Number,
                                args[3] as Int, args[4] as Int, args[5], args[6],
                                args[7] as Int, args[8] as Int,
                                (args[9] as Double).toFloat(),
                                (args[10] as Double).toFloat(), args[11] as Int,
                                args[12] as Int, args[13] as Int, args[14] as Int,
                                (args[15] as Number).toLong()
                            )
                            try {
                                (channel.handler as HandlerBridge).onTouch(touch)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "setDirection" -> {
                            val params = arguments as Map<*, *>
                            val id = params.get("id") as Int
                            val direction = params.get("direction") as Int
                            try {
                                (channel.handler as HandlerBridge).setDirection(id, direction)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "isSurfaceControlEnabled" -> {
                            val jni = ((channel.handler as HandlerBridge).target as ViewHostController).flutterJni
                            // Without a JNI handle this reports false instead of failing.
                            val enabled: Boolean = if (jni != null) jni.IsSurfaceControlEnabled() else false
                            result.success(enabled)
                        }

                        "dispose" -> {
                            val id = (arguments as Map<*, *>).get("id") as Int
                            try {
                                (channel.handler as HandlerBridge).dispose(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        else -> result.notImplemented()
                    }
                }
            }

            9 -> {
                val channel = delegate as TextActionChannel
                if ((channel.handler as TextActionHandler?) != null) {
                    val method = call.method
                    val arguments = call.arguments
                    // Only processTextAction and queryTextActions are handled; any other name gets
                    // notImplemented.
                    if (method != "ProcessText.processTextAction") {
                        if (method != "ProcessText.queryTextActions") {
                            result.notImplemented()
                        } else {
                            try {
                                val actions = (channel.handler as TextActionHandler).queryTextActions()
                                result.success(actions)
                            } catch (e: IllegalStateException) {
                                // Unlike the platform-view branch, errors here carry only the
                                // exception message, not the stack trace.
                                result.error("error", e.message, null)
                            }
                        }
                    } else {
                        try {
                            val args = arguments as ArrayList<*>
                            val actionId = args[0] as String
                            val text = args[1] as String
                            val readOnly = args[2] as Boolean
                            (channel.handler as TextActionHandler).processTextAction(actionId, text, readOnly, result)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
            }

            18 -> {
                val bridge = delegate as HandlerBridge
                if ((bridge.target as SpellCheckHandler?) != null) {
                    val method = call.method
                    val arguments = call.arguments
                    if (method != "SpellCheck.initiateSpellCheck") {
                        result.notImplemented()
                    } else {
                        try {
                            val args = arguments as ArrayList<*>
                            val locale = args[0] as String
                            val text = args[1] as String
                            (bridge.target as SpellCheckHandler).initiateSpellCheck(locale, text, result)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
            }

            else -> {
                val sink = delegate as InputChannel
                // Without a registered handler the call returns without answering result.
                if ((sink.handler as CallbackAdapter?) == null) return
                val arguments = call.arguments

                when (call.method) {
                    "TextInput.setPlatformViewClient" -> {
                        try {
                            val message = arguments as JSONObject
                            val platformViewId = message.getInt("platformViewId")
                            // usesVirtualDisplay defaults to false when the key is absent.
                            val usesVirtualDisplay = message.optBoolean("usesVirtualDisplay", false)
                            (sink.handler as CallbackAdapter).setPlatformViewClient(platformViewId, usesVirtualDisplay)
                            result.success(null)
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "TextInput.setEditingState" -> {
                        try {
                            val state = arguments as JSONObject
                            (sink.handler as CallbackAdapter).setEditingState(EditingState.fromJson(state))
                            result.success(null)
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "TextInput.setClient" -> {
                        try {
                            val args = arguments as JSONArray
                            val clientId = args.getInt(0)
                            val clientConfig = args.getJSONObject(1)
                            (sink.handler as CallbackAdapter).setClient(clientId, InputConfiguration.fromJson(clientConfig))
                            result.success(null)
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        } catch (e: NoSuchFieldException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "TextInput.hide" -> {
                        val plugin = (sink.handler as CallbackAdapter).target as io.flutter.plugin.editing.TextInputPlugin
                        // For a physical display platform view only notifyViewExited() runs; the soft
                        // keyboard is hidden only for other targets.
                        if ((plugin.inputTarget.value as InputTargetType) == InputTargetType.PHYSICAL_DISPLAY_PLATFORM_VIEW) {
                            plugin.notifyViewExited()
                        } else {
                            val view = plugin.view
                            plugin.notifyViewExited()
                            plugin.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
                        }
                        result.success(null)
                    }

                    "TextInput.show" -> {
                        val plugin = (sink.handler as CallbackAdapter).target as io.flutter.plugin.editing.TextInputPlugin
                        val inputManager = plugin.inputMethodManager
                        val view = plugin.view
                        val configuration = plugin.configuration
                        // An input kind of NONE makes show behave like hide, with view exit and
                        // keyboard hidden. A null configuration falls through to focusing the view
                        // and showing the keyboard.
                        if (configuration != null && (configuration.inputType.value as InputKind) == InputKind.NONE) {
                            plugin.notifyViewExited()
                            inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
                        } else {
                            view.requestFocus()
                            inputManager.showSoftInput(view, 0)
                        }
                        result.success(null)
                    }

                    "TextInput.sendAppPrivateCommand" -> {
                        try {
                            val commandData = arguments as JSONObject
                            val action = commandData.getString("action")
                            val data = commandData.getString("data")
                            val bundle: Bundle?
                            if (data != null && !data.isEmpty()) {
                                bundle = Bundle()
                                bundle.putString("data", data)
                            } else {
                                bundle = null
                            }
                            val plugin = (sink.handler as CallbackAdapter).target as io.flutter.plugin.editing.TextInputPlugin
                            plugin.inputMethodManager.sendAppPrivateCommand(plugin.view, action, bundle)
                            result.success(null)
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "TextInput.setEditableSizeAndTransform" -> {
                        try {
                            val textConfig = arguments as JSONObject
                            val width = textConfig.getDouble("width")
                            val height = textConfig.getDouble("height")
                            val transform = textConfig.getJSONArray("transform")
                            // The transform must hold at least 16 numbers; a shorter array makes
                            // getDouble throw JSONException, which is sent back as an error.
                            val matrix = DoubleArray(16) { transform.getDouble(it) }
                            (sink.handler as CallbackAdapter).setEditableSizeAndTransform(width, height, matrix)
                            result.success(null)
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "TextInput.finishAutofillContext" -> {
                        val adapter = sink.handler as CallbackAdapter
                        val shouldCommit = arguments as Boolean
                        val autofillManager = (adapter.target as io.flutter.plugin.editing.TextInputPlugin).autofillManager
                        if (autofillManager != null) {
                            // true commits the autofill session and false cancels it. Without an
                            // autofill manager the flag is ignored, but success is still sent.
                            if (shouldCommit) {
                                autofillManager.commit()
                            } else {
                                autofillManager.cancel()
                            }
                        }
                        result.success(null)
                    }

                    "TextInput.clearClient" -> {
                        val plugin = (sink.handler as CallbackAdapter).target as io.flutter.plugin.editing.TextInputPlugin
                        val view = plugin.view
                        val currentTarget = plugin.inputTarget.value as InputTargetType
                        val virtualDisplay = InputTargetType.VIRTUAL_DISPLAY_PLATFORM_VIEW
                        // While a virtual-display platform view holds input, clearClient changes
                        // nothing and just replies success.
                        if (currentTarget != virtualDisplay) {
                            plugin.editable.removeListener(plugin)
                            plugin.notifyViewExited()
                            plugin.configuration = null
                            plugin.autofillConfiguration = null
                            val noTarget = InputTargetType.NO_TARGET
                            // The target is reset to NO_TARGET with id 0.
                            plugin.inputTarget = TargetHolder(noTarget, 0, 18)
                            if (noTarget == virtualDisplay) {
                                plugin.inputConnectionLocked = false
                            }
                            plugin.lastClientRect = null
                            val insets = InsetsLookup.rootInsetsOf(view)
                            // Input restarts only when root insets exist and the IME is not visible.
                            if (insets != null && !insets.impl.isVisible(WindowInsets.Type.ime())) {
                                plugin.inputMethodManager.restartInput(view)
                            }
                        }
                        result.success(null)
                    }

                    "TextInput.requestAutofill" -> {
                        val plugin = (sink.handler as CallbackAdapter).target as io.flutter.plugin.editing.TextInputPlugin
                        val view = plugin.view
                        val autofillManager = plugin.autofillManager
                        if (autofillManager != null && plugin.autofillConfiguration != null) {
                            // The autofill id is the hash of the configured unique id. The
                            // rectangle is the last client rect shifted by the view's screen
                            // position, e.g. a rect at (10,20) in a view at (100,200) becomes
                            // (110,220).
                            val uniqueId = plugin.configuration.autofill.uniqueId as String
                            val location = IntArray(2)
                            view.getLocationOnScreen(location)
                            val rect = Rect(plugin.lastClientRect)
                            rect.offset(location[0], location[1])
                            autofillManager.notifyViewEntered(view, uniqueId.hashCode(), rect)
                        }
                        result.success(null)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new DependencyWrapper around the provider's current value.
     */
    override fun get(): Any {
        val dependency: Dependency = (delegate as DependencyProvider).get() as Dependency
        return DependencyWrapper(dependency)
    }

    /**
     * Never consumes a menu item click.
     */
    override fun onMenuItemClick(menu: MenuModel, item: MenuItem): Boolean {
        return false
    }

    companion object {
        @JvmStatic
        fun toHexString(value: Long): String {
            // The value is printed unsigned, so -1 gives 0xffffffffffffffff, with no zero padding:
            // 255 gives 0xff.
            return "0x" + java.lang.Long.toUnsignedString(value, 16)
        }

        @JvmStatic
        fun logError(throwable: Throwable) {
            // Falls back to toString() when the throwable has no message, so the log line is never
            // empty.
            val message = throwable.message
            Log.e("bi5", if (message == null) throwable.toString() else message, throwable)
        }

        @JvmStatic
        fun create(value: Int): MixedDispatcher {
            return MixedDispatcher(Wrappers.wrap(Sizes.of(value)), 15)
        }
    }
}
