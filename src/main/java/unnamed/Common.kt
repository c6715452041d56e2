package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/** A state change handed to listeners and stores. */
interface StateUpdate

/** Supplies a value each time it is asked. */
interface ValueProvider {
    fun get(): Any
}

typealias CoroutineContextProvider = ValueProvider
typealias DependencyProvider = ValueProvider

/** An activity or selector result; callers that only hand on a value use [onResult]. */
interface ResultCallback {
    fun onActivityResult(result: Any?)

    fun onResult(result: Any?) = onActivityResult(result)
}

/** The one sink that flows emit into. */
typealias ValueSink = FlowCollector<Any?>
typealias ValueCollector = ValueSink

/** A sink that forwards to [collector] until it is released; emitting after that is an error. */
class SafeSink(val collector: ValueSink, val context: CoroutineContext) : ValueSink {
    var released = false
        private set

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow invariant is violated: emission after the collector was released" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

typealias SafeValueCollector = SafeSink

/** A cold source of values, collected into a sink. */
interface SuspendingSource {
    suspend fun runSuspending(sink: ValueSink)

    suspend fun collectFlow(sink: ValueSink) = runSuspending(sink)
}

typealias UpstreamSource = SuspendingSource

/** The same source under the flow's own member name. */
interface ValueFlow : SuspendingSource {
    suspend fun collect(collector: ValueCollector)

    override suspend fun runSuspending(sink: ValueSink) = collect(sink)
}
