/*
 * Continuation for MultiRoleHelper.runWith: on resume it records the result, sets a flag in
 * stateBits and calls runWith again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class RestartContinuation(
    @JvmField val owner: MultiRoleHelper,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    @JvmField
    var tag: String? = null
    @JvmField
    var result: Any? = null
    @JvmField
    var stateBits: Int = 0

    // Stores the resumed value, flags the call as resumed and re-enters the owner.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Int.MIN_VALUE sets only the sign bit, leaving the lower bits unchanged.
        this.stateBits = stateBits or Int.MIN_VALUE
        return owner.runWith(null, null, this)
    }
}
