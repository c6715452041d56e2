/*
 * Bundles many unrelated behaviours into one class: each constructor picks a numeric role and
 * fills two untyped slots, first and second, with the objects that role needs. Each interface
 * method casts those slots to the types it expects, so a method only works on an instance built by
 * the matching constructor, and any other pairing fails at the cast. Only runSuspending and
 * onMethodCall read the role itself to choose a branch. Some methods keep state in the slots
 * across calls: getBackendFactory and getBackendMap fill second on first use and reuse it, enqueue
 * chains each task behind the future held in first, and the pending-entry methods share the list
 * in second under the lock object in first.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Geocoder
import android.media.MediaPlayer
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.util.SparseIntArray
import android.widget.EditText

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import dev.fluttercommunity.plus.share.SharePlusPendingIntent

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Locale
import java.util.StringTokenizer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class MultiRoleHandler : PlayerWrapper, MetadataParser, UpdateDispatcher, SuspendingSource, ProviderVersionCheck,
    PendingRegistry, ChannelHandler, ValueProvider, ResultSender, GeocodeCallback, TimeSource, StackTraceTrimmer {
    /**
     * Read only by runSuspending, where roles 8 and 9 have their own branches, and by
     * onMethodCall, where roles 16 and 23 do; any other role takes the fallback branch.
     */
    @JvmField
    var role = 0
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null

    /**
     * Used with role 24 for geocoding replies: first is the reply that onGeocode and onError
     * answer, second is the address quoted in the NOT_FOUND message.
     */
    constructor(role: Int, first: Any?, second: Any?) {
        this.role = role
        this.first = first
        this.second = second
    }

    /**
     * Delegating to this(0) reaches the else branch of the role constructor, which allocates the
     * SlotHolder and LongArray that fromProducts then overwrites with products of the source's
     * values.
     */
    constructor(source: MultiRoleHelper) : this(0) {
        fromProducts(this, source)
    }

    /**
     * Role 1: hooks a text watcher into the field and installs one editable factory shared by
     * every field built this way.
     */
    constructor(view: EditText) {
        role = 1
        first = view
        val watcher = EditTextWatcher(view)
        second = watcher
        view.addTextChangedListener(watcher)
        // Double-checked creation: the unlocked test skips the lock once the factory exists, and
        // the second test under the lock keeps two threads from each building and publishing one.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // Passing false loads the class without running its static initializer;
                        // any failure is swallowed, and the factory is still published with
                        // watcherClass left as it was.
                        WatcherEditableFactory.watcherClass =
                            Class.forName(
                                "android.text.DynamicLayout\$ChangeWatcher",
                                false,
                                WatcherEditableFactory::class.java.classLoader
                            )
                    } catch (ignored: Throwable) {
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }

        view.setEditableFactory(WatcherEditableFactory.instance)
    }

    companion object {
        @JvmField
        var cachedInstance: CachedValue? = null

        /**
         * For chunk of 1 or more the counter resets to zero each time it reaches chunk, so the
         * result is size / chunk in whole numbers: size 5, chunk 2 counts 1, 2 (full 1), 1, 2
         * (full 2), 1, and the final test 1 + 1 > 2 is false, giving 2. The else-if branch and the
         * final +1 take effect only when chunk is 0 or less.
         */
        @JvmStatic
        fun countFullChunks(size: Int, chunk: Int): Int {
            var chunkCounter = 0
            var fullChunks = 0
            for (i in 0..<size) {
                chunkCounter++
                if (chunkCounter == chunk) {
                    fullChunks++
                    chunkCounter = 0
                } else if (chunkCounter > chunk) {
                    fullChunks++
                    chunkCounter = 1
                }
            }
            return if (chunkCounter + 1 > chunk) fullChunks + 1 else fullChunks
        }

        // Fills the target's coordinates with pairwise products of the source's coordinates.
        @JvmStatic
        fun fromProducts(target: MultiRoleHandler, source: MultiRoleHelper) {
            // The casts require a target laid out by the role-0 path: first a SlotHolder whose
            // three slots are LongArrays, second a LongArray; the source needs the same layout.
            val point = target.first as SlotHolder
            val x = point.first as LongArray
            val sourcePoint = source.first as SlotHolder
            val sourceX = sourcePoint.first as LongArray
            val sourceT = source.second as LongArray
            // Products written: x = sourceX·sourceT, y = sourceY·sourceZ, the third slot =
            // sourceZ·sourceT, and target.second = sourceX·sourceY.
            FieldMath.multiply(x, sourceX, sourceT)
            val y = point.second as LongArray
            val sourceY = sourcePoint.second as LongArray
            val sourceZ = sourcePoint.third as LongArray
            FieldMath.multiply(y, sourceY, sourceZ)
            FieldMath.multiply(point.third as LongArray, sourceZ, sourceT)
            FieldMath.multiply(
                target.second as LongArray,
                sourcePoint.first as LongArray,
                sourcePoint.second as LongArray
            )
        }
    }

    /**
     * Role 16: the map in first is what onMethodCall answers with; it starts empty and is replaced
     * by the pressed keys once a getKeyboardState call succeeds.
     */
    constructor(state: MultiRoleRunner) {
        role = 16
        this.second = state
        first = HashMap<Any?, Any?>()
    }

    /**
     * Role 11: the animator is added to a new AnimatorSet held in second; first stays null.
     */
    constructor(animator: Animator) {
        role = 11
        this.first = null
        val set = AnimatorSet()
        second = set
        set.play(animator)
    }

    /**
     * Only roles 3, 4, 12, 14, 15 and 27 are kept; any other value, 0 included, is rewritten to 0
     * and gets the SlotHolder and LongArray pair that fromProducts fills.
     */
    constructor(role: Int) {
        this.role = role
        when (role) {
            3 -> {
                // encode writes through the DataOutputStream in second into this buffer and reads
                // it back from first; 512 is only the initial capacity.
                val stream = ByteArrayOutputStream(512)
                first = stream
                second = DataOutputStream(stream)
            }

            4 -> {
                // Seeded with an already completed future, so the first enqueue has nothing to
                // wait for.
                first = AtomicReference<Any?>(Futures.immediateVoidFuture())
                second = MultiRoleState(1, false)
            }

            12 -> {
                // clearCounts empties only the first of the two arrays.
                first = SparseIntArray()
                second = SparseIntArray()
            }

            14 -> {
                // getBackendMap later takes an unmodifiable snapshot of this map into second.
                first = HashMap<Any?, Any?>()
            }

            15 -> {
                // A plain lock object: addPending, flushPending and completePending all
                // synchronize on it before touching the list in second.
                first = Any()
                second = ArrayList<PendingEntry>()
            }

            // Role 27 leaves both slots null.
            27 -> {
            }

            else -> {
                this.role = 0
                first = SlotHolder(28)
                second = LongArray(10)
            }
        }
    }

    /**
     * second starts null, which getBackendFactory and getBackendMap read as not built yet.
     */
    constructor(first: Any?, role: Int) {
        this.role = role
        second = null
        this.first = first
    }

    /**
     * Role 13: checkProviderVersion looks up packageName through this context's PackageManager.
     */
    constructor(context: Context, packageName: String) {
        role = 13
        this.first = context
        this.second = packageName
    }

    /**
     * Role 19: the channel endpoint is kept in first and second stays null.
     */
    constructor(messenger: MessengerSource) {
        role = 19
        val handler = MultiRoleRunner(this, 22)
        val channel = ChannelEndpoint(messenger, "flutter/localization", ChannelCodecs.DEFAULT, null)
        first = channel
        channel.setHandler(handler)
    }

    /**
     * Role 20: prepare, completion, seek and error events go to the owner, buffering updates to a
     * listener without it, and the owner's audio attributes are applied before the player is
     * stored in second, where every playback method reads it.
     */
    constructor(owner: PlayerOwner) {
        role = 20
        this.first = owner
        val player = MediaPlayer()
        player.setOnPreparedListener(PreparedListener(owner))
        player.setOnCompletionListener(CompletionListener(owner))
        player.setOnSeekCompleteListener(SeekCompleteListener(owner))
        player.setOnErrorListener(ErrorListener(owner))
        player.setOnBufferingUpdateListener(BufferingListener())
        player.setAudioAttributes(owner.audioContext.buildAttributes())
        second = player
    }

    /**
     * Role 26: trim tries the first trimmer in first and falls back to this FallbackTrimmer when
     * the result is still too long.
     */
    constructor(trimmers: Array<StackTraceTrimmer>) {
        role = 26
        this.first = trimmers
        second = FallbackTrimmer(19)
    }

    /**
     * Role 23: onMethodCall uses the handler to share and the manager to track the one outstanding
     * reply.
     */
    constructor(shareHandler: ShareHandler, manager: ShareResultManager) {
        role = 23
        this.first = shareHandler
        this.second = manager
    }

    /**
     * Role 25: onMethodCall's fallback branch serves the geocoding methods through this handler.
     */
    constructor(handler: GeocodingHandler) {
        role = 25
        this.first = handler
    }

    constructor(source: EventSource, slot: ListenerSlot) {
        role = 28
        this.first = source
        this.second = slot
        slot.listener = MultiRoleListener(this, 22)
    }

    constructor(spec: SourceSpec, values: IntArray) {
        role = 29
        this.first = SpecResolver.resolve(spec)
        this.second = values
    }

    /**
     * Resolves a backend name to a new CctBackendFactory. The first call reads the
     * TransportBackendDiscovery service's meta-data and caches a name-to-class map in second;
     * unreadable meta-data caches an empty map, so the lookup is not retried and every name then
     * yields null.
     */
    fun getBackendFactory(name: String): CctBackendFactory? {
        if (second == null) {
            val context = first as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // Without GET_META_DATA, serviceInfo.metaData is null.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val map: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.EMPTY_MAP
            } else {
                // Each key "backend:<class>" holds a comma-separated list of names, and each
                // trimmed non-empty name maps to <class>: "backend:pkg.Factory" = "cct, gdt" gives
                // cct and gdt both mapping to pkg.Factory. Other keys and non-string values are
                // ignored, and a name listed under two keys keeps whichever is seen last.
                val backends = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val trimmed = part.trim()
                            if (!trimmed.isEmpty()) {
                                // 8 is the length of "backend:".
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            second = map
        }
        // An unknown name returns null without loading anything.
        val className = (second as Map<*, *>)[name] as String? ?: return null
        try {
            // Needs a no-argument constructor. The reflective failures below are logged and turn
            // into null, while a class that is not a CctBackendFactory makes asSubclass throw
            // ClassCastException, which is not caught here.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Synchronized so concurrent callers build the snapshot once; later changes to the HashMap in
     * first do not show in the returned map.
     */
    @Synchronized
    fun getBackendMap(): Map<*, *> {
        if (second == null) {
            second = Collections.unmodifiableMap(HashMap(first as HashMap<Any?, Any?>))
        }
        return second as Map<*, *>
    }

    fun clearCounts() {
        (first as SparseIntArray).clear()
    }

    /**
     * Runs tasks one after another: the new placeholder becomes the tail future in first, and the
     * new task is registered as a listener of the previous tail, so it runs through sequenced only
     * once that future is done. The returned future is wrapped by nonCancellationPropagating, so
     * cancelling it does not cancel taskFuture; SequenceCleanup listens on both.
     */
    fun enqueue(task: TaskSource, executor: Executor): ListenableFuture<*> {
        val sequenced = SequencedTask(TaskState.NOT_RUN)
        sequenced.executor = executor
        sequenced.sequencer = this
        val body = MultiRoleHelper(5, sequenced, task)
        val placeholder = PendingFuture()
        // getAndSet swaps atomically, so two concurrent enqueue calls each see a different
        // predecessor.
        val previous = (first as AtomicReference<Any?>).getAndSet(placeholder) as ListenableFuture<*>
        val taskFuture = TaskFuture()
        taskFuture.body = TaskFutureBody(taskFuture, body)
        previous.addListener(taskFuture, sequenced)
        val future = Futures.nonCancellationPropagating(taskFuture)
        val cleanup = SequenceCleanup(taskFuture, placeholder, previous, future, sequenced, 0)
        val direct = MoreExecutors.directExecutor()
        future.addListener(cleanup, direct)
        taskFuture.addListener(cleanup, direct)
        return future
    }

    override fun pause2() {
        (second as MediaPlayer).pause()
    }

    /**
     * Uses the handler in second, while dispatchUpdate uses the one in first.
     */
    override fun dispatch(event: UpdateEvent) {
        (second as EventHandler).invoke(event)
    }

    override fun prepareAsync2() {
        (second as MediaPlayer).prepareAsync()
    }

    override fun setLooping2(looping: Boolean) {
        (second as MediaPlayer).setLooping(looping)
    }

    override fun sendEvent(event: ResultEvent) {
        (second as ListReply).send(ResultEncoding.toList(event))
    }

    /**
     * Attributes are reapplied on every call; the wake mode is set only when stayAwake is true and
     * is not cleared here otherwise.
     */
    override fun configureAudio(audioContext: AudioContext) {
        val player = second as MediaPlayer
        player.setAudioAttributes(audioContext.buildAttributes())
        if (audioContext.stayAwake) {
            val applicationContext = (first as PlayerOwner).host.context.applicationContext
            // PARTIAL_WAKE_LOCK needs the WAKE_LOCK permission. The application context keeps the
            // lock from being tied to an activity.
            player.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    /**
     * Each waiting entry's callback gets its own code and a null value, then its completion is
     * completed; the list is cleared under the same lock, so no addPending can slip in between.
     */
    override fun flushPending() {
        synchronized(first!!) {
            for (entry in second as ArrayList<PendingEntry>) {
                entry.callback.onResult(entry.code, null)
                entry.completion.complete()
            }
            (second as ArrayList<*>).clear()
        }
    }

    /**
     * Builds a new store on every call from the context in first and a scope over the coroutine
     * context supplied by second; nothing is cached.
     */
    override fun get(): Any {
        val context = (first as ContextHolder).context
        val coroutineContext = (second as CoroutineContextProvider).get() as CoroutineContext
        return ClockSource.createStore(
            StoreSerializers.DEFAULT,
            MultiRoleWrapper(MultiRoleFactory(0), 5),
            CoroutineScope(coroutineContext),
            FileProducer(context, 1)
        )
    }

    override fun getDuration(): Int? {
        val duration: Int = (second as MediaPlayer).duration
        // MediaPlayer reports -1 when no duration is available; that becomes null.
        if (duration == -1) {
            return null
        }
        return duration
    }

    override fun dispatchUpdate(update: StateUpdate) {
        (first as EventHandler).invoke(update)
    }

    override fun addPending(code: Int, completion: Completion, callback: CodeCallback) {
        synchronized(first!!) {
            (second as ArrayList<PendingEntry>).add(PendingEntry(code, completion, callback))
        }
    }

    /**
     * Reads the clock in second and passes the value through the mapper in first; getCurrentTime
     * works the same way.
     */
    override fun getTimestamp(): Long {
        return (first as LongMapper).apply((second as ClockSource).getTimestamp()) as Long
    }

    /**
     * Arrays of 1024 or fewer come back as they are. Otherwise the loop runs once, for
     * trimmers[0], on the full array; if that still leaves more than 1024, say 3000 cut to 1500,
     * the FallbackTrimmer in second gets the result.
     */
    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        if (elements.size <= 1024) {
            return elements
        }
        val trimmers = first as Array<StackTraceTrimmer>
        var trimmed = elements
        for (i in 0..<1) {
            val trimmer = trimmers[i]
            if (trimmed.size <= 1024) {
                break
            }
            trimmed = trimmer.trim(elements)
        }
        if (trimmed.size > 1024) {
            return (second as FallbackTrimmer).trim(trimmed)
        }
        return trimmed
    }

    /**
     * Role 8 runs the block in first with a sink tied to the current coroutine context, releases
     * that sink in finally even when the block throws, and only on normal completion goes on to
     * the source in second with the original sink. Role 9 wraps the sink with a fresh BooleanRef
     * and the function in second. Every other role collects from first through a MappingSink built
     * on the transform in second.
     */
    override suspend fun runSuspending(sink: ValueSink) {
        when (role) {
            8 -> {
                val wrapped = SafeSink(sink, coroutineContext)
                try {
                    (first as SuspendBlock).invoke(wrapped)
                } finally {
                    wrapped.releaseIntercepted()
                }
                (second as SuspendingSource).runSuspending(sink)
            }

            9 -> {
                val booleanRef = Ref.BooleanRef()
                (first as SuspendingSource).runSuspending(
                    GuardedSink(booleanRef, sink, second as Function2<Any?, Any?, Any?>)
                )
            }

            else -> {
                (first as UpstreamSource).collectFlow(MappingSink(3, sink, second as Transform))
            }
        }
    }

    override fun seekTo2(position: Int) {
        (second as MediaPlayer).seekTo(position)
    }

    /**
     * Returns 2 when the entry at i has a minimum no higher than the installed version code, and 1
     * otherwise, also when the entry or its minimum is null: minimum 100 with 120 installed gives
     * 2, with 90 installed gives 1. A package that is not installed throws IllegalStateException.
     */
    override fun checkProviderVersion(i: Int): Int {
        val versions = ProviderVersionCheck.minimumVersions
        val context = first as Context
        val packageName = second as String
        val packageInfo: PackageInfo
        try {
            packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw IllegalStateException("Provider APK not installed!")
        }
        // From API 28 the long version code is read; older releases only have the int field.
        val versionCode: Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) VersionCodes.longVersionCode(packageInfo) else packageInfo.versionCode.toLong()
        val entry = versions[i]
        val minimum: Long? = entry?.minimumVersion
        if (minimum != null && minimum <= versionCode) {
            return 2
        }
        return 1
    }

    override fun attachPlayer(source: PlayerSource) {
        // reset returns the player to the idle state, where MediaPlayer accepts a new data source.
        reset()
        source.applyTo(second as MediaPlayer)
    }

    override fun onError(message: String?) {
        (first as ChannelReplyImpl).error("IO_ERROR", message ?: "Unknown error occurred", null)
    }

    override fun onGeocode(list: List<*>?) {
        val reply = first as ChannelReplyImpl
        // A null or empty list answers NOT_FOUND, quoting the address in second.
        if (list != null && list.size > 0) {
            reply.success(LocationEncoding.encode(list))
            return
        }
        reply.error("NOT_FOUND", "No coordinates found for '${second as String}'", null)
    }

    /**
     * Role 16 serves keyboard state, role 23 sharing, and every other role the geocoding methods
     * through the handler in first.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelReply) {
        when (role) {
            16 -> {
                val runner = second as MultiRoleRunner
                // Until the runner's first slot is set, every call gets the cached map whatever
                // its method name.
                if (runner.first as MultiRoleState? == null) {
                    result.success(first as Map<*, *>)
                } else {
                    val method = call.method
                    if (method != "getKeyboardState") {
                        result.notImplemented()
                    } else {
                        try {
                            val responders = (runner.first as MultiRoleState).first as Array<KeyResponder>
                            // unmodifiableMap wraps rather than copies what pressedKeys returns;
                            // if this throws, first keeps its previous value.
                            first = Collections.unmodifiableMap((responders[0] as KeyboardStateResponder).pressedKeys)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                            return
                        }
                        result.success(first as Map<*, *>)
                    }
                }
            }

            23 -> {
                val manager = second as ShareResultManager
                val arguments = call.arguments
                if (arguments is Map<*, *>) {
                    val completed = manager.completed
                    // true means the previous share has finished, so its state is just reset.
                    // Otherwise a reply still waiting from an earlier call is answered with the
                    // unavailable marker before this call's reply takes its place.
                    if (completed.compareAndSet(true, false)) {
                        SharePlusPendingIntent.result = ""
                        completed.set(false)
                        manager.pendingReply = result
                    } else {
                        manager.pendingReply?.success("dev.fluttercommunity.plus/share/unavailable")
                        SharePlusPendingIntent.result = ""
                        completed.set(false)
                        manager.pendingReply = result
                    }
                    try {
                        if (call.method == "share") {
                            (first as ShareHandler).share(arguments)
                        } else {
                            result.notImplemented()
                        }
                    } catch (e: Throwable) {
                        // A failed share marks the slot finished and drops the stored reply, so a
                        // later call does not answer this reply a second time.
                        completed.set(true)
                        manager.pendingReply = null
                        result.error("Share failed", e.message, e)
                    }
                } else {
                    // Arguments that are not a map throw to the caller instead of replying.
                    throw IllegalArgumentException("Map arguments expected")
                }
            }

            else -> {
                val handler = first as GeocodingHandler
                val index = when (call.method) {
                    "placemarkFromCoordinates" -> 0
                    "isPresent" -> 1
                    "locationFromAddress" -> 2
                    "placemarkFromAddress" -> 3
                    "setLocaleIdentifier" -> 4
                    else -> -1
                }
                when (index) {
                    0 -> {
                        // A missing coordinate makes the cast to Double throw NullPointerException
                        // rather than reply with an error.
                        val latitude = call.argument("latitude") as Double
                        val longitude = call.argument("longitude") as Double
                        handler.placemarkFromCoordinates(
                            latitude,
                            longitude,
                            CoordinateReply(result, latitude, longitude)
                        )
                    }

                    1 -> {
                        result.success(Geocoder.isPresent())
                    }

                    2 -> {
                        val address = call.argument("address") as String?
                        if (address == null || address.isEmpty()) {
                            result.error("ARGUMENT_ERROR", "Supply a valid value for the 'address' parameter.", null)
                            return
                        }
                        handler.geocodeAddress(address, MultiRoleHelper(24, result, address))
                    }

                    3 -> {
                        val address = call.argument("address") as String?
                        if (address == null || address.isEmpty()) {
                            result.error("ARGUMENT_ERROR", "Supply a valid value for the 'address' parameter.", null)
                            return
                        }
                        // Replies through onGeocode and onError of a role-24 instance;
                        // locationFromAddress above uses a MultiRoleHelper instead.
                        handler.geocodeAddress(address, MultiRoleHandler(24, result, address))
                    }

                    4 -> {
                        var locale: Locale? = null
                        val identifier = call.argument("localeIdentifier") as String?
                        if (identifier != null && !identifier.isEmpty()) {
                            // StringTokenizer drops the underscores and skips empty tokens:
                            // "en_US_POSIX" builds Locale(en, US, POSIX), "en_US" Locale(en, US),
                            // "en" Locale(en). Parts past the third are ignored, and a null or
                            // empty identifier leaves locale null, clearing it on the handler.
                            val tokenizer = StringTokenizer(identifier, "_", false)
                            val language = if (tokenizer.hasMoreTokens()) tokenizer.nextToken() else null
                            val country = if (tokenizer.hasMoreTokens()) tokenizer.nextToken() else null
                            val variant = if (tokenizer.hasMoreTokens()) tokenizer.nextToken() else null
                            if (language != null && country != null && variant != null) {
                                locale = Locale(language, country, variant)
                            } else if (language != null && country != null) {
                                locale = Locale(language, country)
                            } else if (language != null) {
                                locale = Locale(language)
                            }
                        }
                        handler.locale = locale
                        result.success(true)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    override fun setVolume2(left: Float, right: Float) {
        (second as MediaPlayer).setVolume(left, right)
    }

    /**
     * Inserts list at the front of the list held in first, changing it in place, then sends that
     * whole list; each further call adds another element in front.
     */
    override fun sendListResult(list: ArrayList<*>) {
        val results = first as ArrayList<Any?>
        results.add(0, list)
        (second as ListReply).send(results)
    }

    /**
     * Completes the given completion once for each stored entry that matches it; entries stay in
     * the list.
     */
    override fun completePending(completion: Completion) {
        synchronized(first!!) {
            for (entry in second as ArrayList<PendingEntry>) {
                if (entry.completion == completion) {
                    completion.complete()
                }
            }
        }
    }

    override fun release() {
        val player = second as MediaPlayer
        player.reset()
        player.release()
    }

    override fun reset() {
        (second as MediaPlayer).reset()
    }

    /**
     * Delegates parsing to first; a non-empty key list in second returns metadata.copy with those
     * keys, while a null or empty list returns the full result.
     */
    @Throws(IOException::class)
    override fun fetchMetadata(uri: Uri, input: ManifestStream): Any {
        val metadata = (first as MetadataParser).fetchMetadata(uri, input) as FilterableManifest
        val keys = second as List<*>?
        if (keys != null && !keys.isEmpty()) {
            return metadata.copy(keys) as FilterableManifest
        }
        return metadata
    }

    /**
     * Does not call MediaPlayer.start; it applies the owner's rate through setPlaybackSpeed.
     */
    override fun start() {
        setPlaybackSpeed((first as PlayerOwner).rate)
    }

    override fun stop() {
        (second as MediaPlayer).stop()
    }

    override fun getCurrentTime(): Long {
        return (first as LongMapper).apply((second as ClockSource).getCurrentTime()) as Long
    }

    /**
     * A zero length counts as unknown, as does a missing one.
     */
    override fun isDurationUnknown(): Boolean {
        val duration = getDuration()
        return duration == null || duration == 0
    }

    override fun setPlaybackSpeed(speed: Float) {
        val player = second as MediaPlayer
        // Reads the current params and changes only the speed, keeping the other settings.
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed))
    }

    override fun getCurrentPosition2(): Int? {
        return (second as MediaPlayer).currentPosition
    }

    /**
     * Reuses one buffer, and reset drops the previous event. Layout: name, a zero byte, value, a
     * zero byte, duration and id as 8-byte big-endian longs, then the raw payload; writeBytes
     * keeps only the low 8 bits of each char. Name "a" and value "b" give 20 bytes plus the
     * payload. toByteArray returns a copy, so later calls leave it unchanged.
     */
    fun encode(event: StreamEvent): ByteArray? {
        val data = second as DataOutputStream
        val bytes = first as ByteArrayOutputStream
        bytes.reset()
        try {
            data.writeBytes(event.name)
            data.writeByte(0)
            data.writeBytes(event.value)
            data.writeByte(0)
            data.writeLong(event.duration)
            data.writeLong(event.id)
            data.write(event.payload)
            data.flush()
            return bytes.toByteArray()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }
}
