package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

// The sinks and blocks of MultiRoleHandler's flows (roles 8, 9 and the mapping role).

/** A block run with the sink before the upstream is collected. */
typealias SuspendBlock = suspend (ValueSink) -> Unit

/** Maps each upstream value. */
typealias Transform = suspend (Any?) -> Any?

/**
 * Drops values while the suspend [predicate] (seen as its compiled Function2 form) holds; after its
 * first miss, [flag] is set and every value passes.
 */
class GuardedSink(
    private val flag: Ref.BooleanRef,
    private val downstream: ValueSink,
    private val predicate: Function2<Any?, Any?, Any?>,
) : ValueSink {
    override suspend fun emit(value: Any?) {
        if (!flag.element) {
            val drop = suspendCoroutineUninterceptedOrReturn<Any?> { predicate.invoke(value, it) } as Boolean
            if (drop) {
                return
            }
            flag.element = true
        }
        downstream.emit(value)
    }
}

/** Emits each value through [transform]; [role] is the merged-class tag (3 for mapping). */
class MappingSink(@Suppress("unused") private val role: Int, private val downstream: ValueSink, private val transform: Transform) :
    ValueSink {
    override suspend fun emit(value: Any?) {
        downstream.emit(transform(value))
    }
}
