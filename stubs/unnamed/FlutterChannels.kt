// Stand-in for the Flutter host's channel layer (MethodChannel, BasicMessageChannel, BinaryMessenger,
// MethodCall, MethodChannel.Result, MethodCallHandler). It is not Flutter: messages stay objects in this
// process, and the messenger plays Dart's side, sending calls to the app and keeping the calls it receives.
package unnamed

/** A method call from Dart: the method name and its arguments. */
class ChannelCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)

    override fun toString() = "$method($arguments)"
}

typealias PlatformCall = ChannelCall

/** The one answer to a method call: a value, an error, or "not implemented". */
interface ReplyHandler {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

typealias PlatformResult = ReplyHandler
typealias ChannelReply = ReplyHandler
typealias ChannelReplyImpl = ReplyHandler

fun interface ChannelHandler {
    fun onMethodCall(call: ChannelCall, result: ReplyHandler)
}

typealias CallHandler = ChannelHandler

/** The raw reply of a message channel. */
fun interface ListReply {
    fun send(message: Any?)
}

/** Keeps the one answer that a handler gave, as Dart would receive it. */
class RecordedReply : ReplyHandler {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var notImplemented = false
    var answers = 0

    override fun success(result: Any?) {
        value = result
        answers++
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
        answers++
    }

    override fun notImplemented() {
        notImplemented = true
        answers++
    }

    override fun toString() = when {
        answers == 0 -> "no reply yet"
        errorCode != null -> "error($errorCode, $errorMessage)"
        notImplemented -> "not implemented"
        else -> "success($value)"
    }
}

/** A call or message that the app sent towards Dart; Dart answers it through [reply]. */
class OutgoingCall(val channel: String, val method: String?, val arguments: Any?, val reply: ReplyHandler?) {
    override fun toString() = "$channel ${method ?: "message"} $arguments"
}

/** The engine's messenger: handlers by channel name, and the calls that went out towards Dart, in order. */
class BinaryMessenger {
    val handlers = LinkedHashMap<String, ChannelHandler>()
    val outgoing = ArrayList<OutgoingCall>()

    fun setMethodCallHandler(channel: String, handler: ChannelHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Plays Dart: delivers a call to the channel's handler; null when no handler is set, as Flutter answers. */
    fun send(channel: String, method: String, arguments: Any? = null): RecordedReply? {
        val handler = handlers[channel] ?: return null
        val reply = RecordedReply()
        // As Flutter's method channel does, a handler's RuntimeException becomes an error reply.
        try {
            handler.onMethodCall(ChannelCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
        return reply
    }
}

typealias MessengerSource = BinaryMessenger

class MethodChannel(
    val messenger: BinaryMessenger,
    val name: String,
    val codec: MessageCodec = ChannelCodecs.DEFAULT,
    @Suppress("UNUSED_PARAMETER") taskQueue: Any? = null,
) {
    fun setMethodCallHandler(handler: ChannelHandler?) = messenger.setMethodCallHandler(name, handler)

    fun setHandler(handler: ChannelHandler?) = setMethodCallHandler(handler)

    fun invokeMethod(method: String, arguments: Any?, callback: ReplyHandler? = null) {
        messenger.outgoing.add(OutgoingCall(name, method, arguments, callback))
    }
}

typealias ChannelEndpoint = MethodChannel

/** A message channel as pigeon uses it; the last argument selects a merged class and is not used. */
class PigeonMessage(
    val messenger: BinaryMessenger,
    val name: String,
    val codec: MessageCodec,
    @Suppress("UNUSED_PARAMETER") taskQueue: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) {
    /** Dart's answer reaches [callback]: the value, an error as [code, message, details], or null. */
    fun send(message: Any?, callback: ListReply?) {
        val reply = callback?.let { cb ->
            object : ReplyHandler {
                override fun success(result: Any?) = cb.send(result)
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    cb.send(listOf(errorCode, errorMessage, errorDetails))
                override fun notImplemented() = cb.send(null)
            }
        }
        messenger.outgoing.add(OutgoingCall(name, null, message, reply))
    }
}
