// Stand-in for Flutter's standard message codec (StandardMessageCodec), written from the published wire
// format: a type byte, then the value, little-endian, doubles aligned to 8 bytes.
package unnamed

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class MessageCodec {
    /**
     * A null value encodes to the single type byte 0 here, whereas StandardMessageCodec returns a
     * null buffer for a null message.
     */
    fun encode(value: Any?): ByteBuffer {
        val out = ByteArrayOutputStream()
        write(out, value)
        return ByteBuffer.allocateDirect(out.size()).order(ByteOrder.LITTLE_ENDIAN).put(out.toByteArray()).also { it.flip() }
    }

    fun decode(buffer: ByteBuffer?): Any? {
        if (buffer == null) return null
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        return read(buffer)
    }

    private fun writeSize(out: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> out.write(size)
            size <= 0xffff -> { out.write(254); writeLE(out, size.toLong(), 2) }
            else -> { out.write(255); writeLE(out, size.toLong(), 4) }
        }
    }

    private fun writeLE(out: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) out.write((value shr (8 * i)).toInt() and 0xff)
    }

    /**
     * Only these types are written. StandardMessageCodec also writes BigInteger and int, long,
     * float and double arrays, and lets subclasses add types by overriding writeValue, which this
     * private method does not allow.
     */
    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> { out.write(3); writeLE(out, (value as Number).toLong(), 4) }
            is Long -> { out.write(4); writeLE(out, value, 8) }
            is Double, is Float -> {
                out.write(6)
                while (out.size() % 8 != 0) out.write(0)
                writeLE(out, java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
            }
            is String -> value.toByteArray().let { out.write(7); writeSize(out, it.size); out.write(it) }
            is ByteArray -> { out.write(8); writeSize(out, value.size); out.write(value) }
            is List<*> -> { out.write(12); writeSize(out, value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> {
                out.write(13); writeSize(out, value.size)
                value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val b = buffer.get().toInt() and 0xff) {
        254 -> buffer.getChar().code
        255 -> buffer.getInt()
        else -> b
    }

    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.getInt()
        4 -> buffer.getLong()
        6 -> { while (buffer.position() % 8 != 0) buffer.get(); buffer.getDouble() }
        7 -> ByteArray(readSize(buffer)).also { buffer.get(it) }.decodeToString()
        8 -> ByteArray(readSize(buffer)).also { buffer.get(it) }
        12 -> List(readSize(buffer)) { read(buffer) }
        13 -> LinkedHashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(read(buffer), read(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted, type $type")
    }
}

typealias PigeonCodec = MessageCodec

object ChannelCodecs {
    val DEFAULT = MessageCodec()
}
