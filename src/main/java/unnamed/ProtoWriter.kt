package unnamed

import java.io.IOException
import java.io.OutputStream

// The protobuf-lite writer parts: a sink that writes varints and raw bytes, and the message and schema
// that write a message body through it.

class CodedSink(private val out: OutputStream) {
    /** The writer that message schemas write through; set by MixedDispatcher(sink). */
    var writer: MixedDispatcher? = null

    @Throws(IOException::class)
    fun writeTag(fieldNumber: Int, wireType: Int) = writeVarint((fieldNumber shl 3) or wireType)

    /** An unsigned 32-bit varint: seven bits a byte, low bits first. */
    @Throws(IOException::class)
    fun writeVarint(value: Int) {
        var v = value
        while (v and 0x7f.inv() != 0) {
            out.write((v and 0x7f) or 0x80)
            v = v ushr 7
        }
        out.write(v)
    }

    @Throws(IOException::class)
    fun writeRawBytes(bytes: ByteArray) = out.write(bytes)
}

interface LiteMessage {
    /** The body's length in bytes when written with [schema]. */
    fun serializedSize(schema: MessageSchema): Int
}

interface MessageSchema {
    /** Writes the message's body through [writer]'s sink. */
    @Throws(IOException::class)
    fun writeTo(message: LiteMessage, writer: MixedDispatcher)
}
