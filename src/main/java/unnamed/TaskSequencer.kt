package unnamed

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

// The pieces of MultiRoleHandler.enqueue (role 4), a serial sequencer of async tasks over Guava futures.

/** A settable future: Guava's AbstractFuture with its setters made public. */
open class FutureHolder<T> : AbstractFuture<T>() {
    public override fun set(value: T): Boolean = super.set(value)

    public override fun setException(throwable: Throwable): Boolean = super.setException(throwable)

    public override fun setFuture(future: ListenableFuture<out T>): Boolean = super.setFuture(future)
}

typealias PendingFuture = ObjectFutureHolder

/** An async task: starts work and returns its future. */
fun interface TaskSource {
    fun call(): ListenableFuture<*>
}

enum class TaskState { NOT_RUN, CANCELLED, STARTED }

/** Runs a task on its executor unless the task was cancelled before it started. */
class SequencedTask(state: TaskState) : AtomicReference<TaskState>(state), Executor {
    var executor: Executor? = null
    var sequencer: MultiRoleHandler? = null

    fun trySetStarted(): Boolean = compareAndSet(TaskState.NOT_RUN, TaskState.STARTED)

    fun trySetCancelled(): Boolean = compareAndSet(TaskState.NOT_RUN, TaskState.CANCELLED)

    override fun execute(command: Runnable) {
        if (get() == TaskState.CANCELLED) {
            executor = null
            sequencer = null
            return
        }
        executor!!.execute(command)
    }
}

/** The future of one task; running it starts [body] unless the future is already done. */
class TaskFuture : FutureHolder<Any?>(), Runnable {
    var body: TaskFutureBody? = null

    override fun run() {
        val task = body ?: return
        body = null
        if (!isDone) {
            task.run()
        }
    }
}

/** Calls the task body and makes [future] follow the future it returns. */
class TaskFutureBody(private val future: TaskFuture, private val body: MultiRoleHelper) : Runnable {
    override fun run() {
        try {
            @Suppress("UNCHECKED_CAST")
            future.setFuture(body.call() as ListenableFuture<Any?>)
        } catch (t: Throwable) {
            future.setException(t)
        }
    }
}

/**
 * Runs when a task finishes or its returned future is cancelled: a finished task lets the next one
 * start; a cancelled, not yet started one is marked so it never runs.
 */
class SequenceCleanup(
    private val task: TaskFuture,
    private val placeholder: PendingFuture,
    private val previous: ListenableFuture<*>,
    private val output: ListenableFuture<*>,
    private val state: SequencedTask,
    @Suppress("unused") private val role: Int,
) : Runnable {
    override fun run() {
        if (task.isDone) {
            @Suppress("UNCHECKED_CAST")
            placeholder.setFuture(previous as ListenableFuture<Any>)
        } else if (output.isCancelled && state.trySetCancelled()) {
            task.cancel(false)
        }
    }
}

