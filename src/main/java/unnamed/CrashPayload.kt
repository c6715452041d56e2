package unnamed

// The native crash report that MixedDispatcher.buildEventPayload turns into exception properties, and
// the hex helpers it uses.

data class NativeCrashReport(
    val frames: List<NativeFrame>,
    val arch: String? = null,
    val exceptionType: String? = null,
    val message: String? = null,
    val signalName: String? = null,
    val faultAddress: Long? = null,
    val threadId: Number? = null,
)

/** One stack frame: addresses, the module it lies in, and its symbol when resolved. */
data class NativeFrame(
    val absoluteAddress: Long,
    val relativeAddress: Long,
    val modulePath: String? = null,
    val symbolName: String? = null,
    val symbolOffset: Long = 0,
    val buildId: String? = null,
)

object HexDigits {
    /** Two lowercase hex digits of the byte at [index]. */
    fun ofByte(bytes: ByteArray, index: Int): String = "%02x".format(bytes[index].toInt() and 0xff)
}

/** Maps an index to the two hex digits of that byte; the kind selects a merged class and is not used. */
class ByteHexTransform(private val bytes: ByteArray, @Suppress("UNUSED_PARAMETER") kind: Int) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = HexDigits.ofByte(bytes, index)
}

