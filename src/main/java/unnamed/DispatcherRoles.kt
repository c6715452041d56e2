package unnamed

import kotlinx.coroutines.CompletableDeferred

// The roles MixedDispatcher plays, and the small types behind its kind-independent methods.

/** Told of each state update. */
interface UpdateListener {
    fun onUpdate(update: StateUpdate)
}

/** A call made on a connected service client, completing a task source. */
interface RemoteCall {
    fun accept(client: Any?, completable: Any?)
}

/** Builds a use-case configuration over a mutable option set. */
interface ConfigBuilder {
    fun getTarget(): MutableConfig

    fun getId(): UseCaseConfiguration
}

/** Observes a stream: its start, subscription, completion and failure. */
interface StreamObserver {
    fun onComplete()

    fun onStart()

    fun onSubscribe(handle: StreamHandle)

    fun onError(error: Throwable)
}

/** The subscription handed to a stream observer. */
interface StreamHandle

/** Told when a menu changes mode, and when one of its items is clicked. */
interface MenuCallback {
    fun collapseMenus(menu: MenuModel)

    fun onMenuItemClick(menu: MenuModel, item: android.view.MenuItem): Boolean
}

/** Told when a task succeeds. */
interface SuccessCallback {
    fun onSuccess(result: Any?)
}

typealias DeferredAction = Runnable

/** A menu whose mode changes. */
open class MenuModel

/** Told when a menu changes. */
fun interface MenuChangeListener {
    fun onMenuChanged(menu: MenuModel)
}

/** A menu provider added to a menu host. */
class MenuProviderEntry(val host: MenuChangeListener)

/** Passes every value on to [downstream]; the kind selects a merged class and is not used. */
class ForwardingCollector(private val downstream: ValueCollector, @Suppress("UNUSED_PARAMETER") kind: Int) : ValueCollector {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}

/** An operation in progress: [finish] marks it done, [completion] then signals whoever waits for it. */
class PendingOperation {
    @Volatile
    var finished = false
        private set

    val completion = CompletableDeferred<Any?>()

    fun finish() {
        finished = true
    }
}

/** Applies each submitted update. */
class UpdateStore(private val apply: (StateUpdate) -> Unit) {
    fun submit(update: StateUpdate) = apply(update)
}

class StateHolder(val store: UpdateStore)

/** Something a provider supplies. */
interface Dependency

class DependencyWrapper(val dependency: Dependency)

/** A size value, as a dependency. */
data class SizeSpec(val value: Int) : Dependency

object Sizes {
    fun of(value: Int): SizeSpec = SizeSpec(value)
}

object Wrappers {
    /** A provider that always supplies [value]. */
    fun wrap(value: Any): DependencyProvider = object : DependencyProvider {
        override fun get(): Any = value
    }
}

/** Logs under one tag. */
class TagLogger(private val tag: String) {
    fun error(message: String) {
        android.util.Log.e(tag, message)
    }
}

/** The app-set-id fetch: its logger and its status (-1.0 once a fetch failed). */
object AppSetIdUtils {
    val logger = TagLogger("AppSetIdUtils")

    @Volatile
    var fetchStatus = 0.0

    fun describe(e: Exception): String = e.toString()
}

/** Looks strings up for [context] in a requested language. */
class LocaleHelper(val context: android.content.Context) {
    companion object {
        /** The locale of a language tag such as "de", "pt-BR" or "pt_BR". */
        fun localeFor(tag: String): java.util.Locale = java.util.Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
