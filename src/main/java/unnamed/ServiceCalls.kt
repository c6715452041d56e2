package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.google.android.gms.tasks.TaskCompletionSource

// Binder calls to a connected service: the client, the proxy that writes and sends requests, and the
// callback binder through which the service completes a task later.

/** A client connected to a service; [getService] gives the service's proxy. */
class ServiceClient(private val service: Any?) {
    fun getService(): Any? = service
}

typealias RemoteClient = ServiceClient

/** The proxy of a remote service interface named [descriptor]. */
class ServiceProxy(val remote: IBinder, private val descriptor: String) {
    /** A request parcel that starts with the interface token. */
    fun newRequest(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun obtainRequest(): Parcel = newRequest()

    /** Sends [data] and waits for the reply; an exception the service wrote is thrown here. */
    fun sendRequest(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

typealias PrimaryServiceProxy = ServiceProxy
typealias SecondaryServiceProxy = ServiceProxy

typealias RequestPayload = Parcelable
typealias ServiceRequest = Parcelable

object ParcelWriter {
    /** Writes a presence flag, then the value when there is one. */
    fun writeTyped(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

typealias ParcelHelper = ParcelWriter

/**
 * The callback binder a service answers through: transaction [RESULT] carries the interface token, a
 * status code (0 = success) and a message, and completes [source]. The kind selects a merged class.
 */
class TaskResultBinder(@Suppress("UNUSED_PARAMETER") kind: Int, private val source: TaskCompletionSource<Any?>) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != RESULT) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val status = data.readInt()
        val message = data.readString()
        if (status == 0) source.setResult(null) else source.setException(RemoteException("status $status: $message"))
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.common.api.internal.IStatusCallback"
        const val RESULT = 1
    }
}
