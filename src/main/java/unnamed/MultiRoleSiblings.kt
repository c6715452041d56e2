package unnamed

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.math.BigInteger

// The other merged classes MultiRoleHandler builds, and the small holders its roles keep.

/** Role 28 holds a point's three coordinates X, Y, Z as field elements (ten limbs each). */
class SlotHolder(@JvmField val role: Int) {
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null
    @JvmField
    var third: Any? = null

    init {
        if (role == 28) {
            first = LongArray(10)
            second = LongArray(10)
            third = LongArray(10)
        }
    }
}

/** Arithmetic in GF(2^255 - 19) on ten signed limbs of 26 and 25 bits (offsets 0, 26, 51, ... 230). */
object FieldMath {
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    private val WIDTHS = IntArray(10) { if (it % 2 == 0) 26 else 25 }

    /** out = a * b mod p, in reduced limbs. */
    fun multiply(out: LongArray, a: LongArray, b: LongArray) {
        var product = toBig(a).multiply(toBig(b)).mod(P)
        for (i in 0 until 10) {
            out[i] = product.toLong() and ((1L shl WIDTHS[i]) - 1)
            product = product.shiftRight(WIDTHS[i])
        }
    }

    private fun toBig(limbs: LongArray): BigInteger {
        var value = BigInteger.ZERO
        for (i in 9 downTo 0) {
            value = value.shiftLeft(WIDTHS[i]).add(BigInteger.valueOf(limbs[i]))
        }
        return value
    }
}

/** The method-call handler of a merged channel; role 22 answers `flutter/localization`. */
class MultiRoleRunner(@JvmField var first: Any?, @JvmField val role: Int) : ChannelHandler {
    override fun onMethodCall(call: ChannelCall, result: ReplyHandler) {
        if (role != 22) {
            result.notImplemented()
            return
        }
        // The channel's MultiRoleHandler (role 19) keeps the localization plugin in `second`; like
        // Flutter, no reply is sent while none is set.
        val plugin = (first as MultiRoleHandler).second as MixedDispatcher? ?: return
        if (call.method == "Localization.getStringResource") {
            result.success(plugin.getLocalizedString(call.argument("key") as String, call.argument("locale") as String?))
        } else {
            result.notImplemented()
        }
    }
}

/** A small state holder; for the keyboard manager `first` holds its `Array<KeyResponder>`. */
class MultiRoleState(@JvmField val role: Int, @JvmField var flag: Boolean) {
    @JvmField
    var first: Any? = null
}

/** Installed into a ListenerSlot so the slot's events reach `first`. */
class MultiRoleListener(@JvmField var first: Any?, @JvmField val role: Int)

/** A responder in the keyboard manager's chain. */
interface KeyResponder

/** Keeps the physical to logical key ids of the keys that are down. */
class KeyboardStateResponder : KeyResponder {
    val pressedKeys: MutableMap<Long, Long> = HashMap()

    fun onKey(physical: Long, logical: Long, down: Boolean) {
        if (down) pressedKeys[physical] = logical else pressedKeys.remove(physical)
    }
}

/** The watcher role 1 attaches to an EditText; with no emoji processor in this app there is nothing to redo. */
class EditTextWatcher(@JvmField val view: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}

/** The one Editable factory every wrapped EditText shares (the platform's SpannableStringBuilder editables). */
class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @Volatile
        var instance: WatcherEditableFactory? = null
        val lock = Any()
        var watcherClass: Class<*>? = null
    }
}
