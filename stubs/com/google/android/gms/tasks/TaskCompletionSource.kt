// Stand-in for Play services' TaskCompletionSource: the producer side of a task, completed once with a
// result or an exception. Its state is read directly instead of through a Task.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    var isComplete = false
        private set
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    fun setResult(result: T) {
        complete()
        this.result = result
    }

    fun setException(e: Exception) {
        complete()
        exception = e
    }

    @Synchronized
    private fun complete() {
        check(!isComplete) { "Task is already complete" }
        isComplete = true
    }
}
