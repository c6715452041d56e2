@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * A sibling of MultiRoleHandler; `role` decides what `first` and `second` hold:
 * 0: a point (SlotHolder of X, Y, Z) and its T coordinate, read by MultiRoleHandler.fromProducts;
 * 5: the body of a sequenced task (SequencedTask, TaskSource), run through [call];
 * 24: the answer of `locationFromAddress` (the reply and the address), as a [GeocodeCallback].
 */
class MultiRoleHelper(@JvmField val role: Int, @JvmField var first: Any?, @JvmField var second: Any?) : GeocodeCallback {
    /** Role 5: starts the task unless it was cancelled first; a cancelled task gives a cancelled future. */
    fun call(): ListenableFuture<*> {
        if (!(first as SequencedTask).trySetStarted()) {
            return Futures.immediateCancelledFuture<Any?>()
        }
        return (second as TaskSource).call()
    }

    override fun onError(message: String?) {
        (first as ChannelReplyImpl).error("IO_ERROR", message ?: "Unknown error occurred", null)
    }

    override fun onGeocode(list: List<*>?) {
        val reply = first as ChannelReplyImpl
        if (list.isNullOrEmpty()) {
            reply.error("NOT_FOUND", "No coordinates found for '${second as String}'", null)
            return
        }
        reply.success(LocationEncoding.locations(list))
    }

    /**
     * The compiled form of `suspend fun runWith(future, unused)`: waits for the ListenableFuture [a]
     * without blocking and returns its value (or throws its failure). A first call builds a
     * [RestartContinuation]; when the future completes, that continuation re-enters here with the
     * sign bit of `stateBits` set and the boxed Result in `result`. [b] fills the second argument
     * slot and is not used.
     */
    fun runWith(a: Any?, @Suppress("UNUSED_PARAMETER") b: Any?, continuation: Continuation<Any?>): Any? {
        val frame = if (continuation is RestartContinuation && continuation.stateBits < 0) {
            continuation.stateBits = continuation.stateBits and Int.MAX_VALUE
            continuation
        } else {
            RestartContinuation(this, continuation as ContinuationImpl)
        }
        when (frame.stateBits) {
            0 -> {
                val future = a as ListenableFuture<*>
                if (future.isDone) {
                    return valueOf(future).getOrThrow()
                }
                frame.stateBits = 1
                val resumed = frame.intercepted()
                future.addListener({ resumed.resumeWith(valueOf(future)) }, MoreExecutors.directExecutor())
                return COROUTINE_SUSPENDED
            }

            1 -> return (frame.result as Result<*>).getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    private fun valueOf(future: ListenableFuture<*>): Result<Any?> = try {
        Result.success(Futures.getDone(future))
    } catch (e: ExecutionException) {
        Result.failure(e.cause ?: e)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
