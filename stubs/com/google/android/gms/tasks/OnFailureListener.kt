// Stand-in for Play services' OnFailureListener: told when a task fails.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
