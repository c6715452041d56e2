package unnamed

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import io.flutter.plugin.editing.TextInputPlugin
import kotlin.math.ceil
import org.json.JSONObject

// The text-input channel's parts: what Dart sends (client configuration, editing state) and the adapter
// that applies it to the text input plugin (io.flutter.plugin.editing.TextInputPlugin).

enum class InputTargetType {
    NO_TARGET,
    FRAMEWORK_CLIENT,
    VIRTUAL_DISPLAY_PLATFORM_VIEW,
    PHYSICAL_DISPLAY_PLATFORM_VIEW,
}

/** What receives input: a [InputTargetType] in [value] and the client or view id. The kind is not used. */
class TargetHolder(val value: Any?, val id: Int, @Suppress("UNUSED_PARAMETER") kind: Int)

/** Dart's keyboard types, by their encoded names. */
enum class InputKind(val encodedName: String) {
    TEXT("TextInputType.text"),
    DATETIME("TextInputType.datetime"),
    NAME("TextInputType.name"),
    POSTAL_ADDRESS("TextInputType.address"),
    NUMBER("TextInputType.number"),
    PHONE("TextInputType.phone"),
    MULTILINE("TextInputType.multiline"),
    EMAIL_ADDRESS("TextInputType.emailAddress"),
    URL("TextInputType.url"),
    VISIBLE_PASSWORD("TextInputType.visiblePassword"),
    WEB_SEARCH("TextInputType.webSearch"),
    TWITTER("TextInputType.twitter"),
    NONE("TextInputType.none");

    companion object {
        @Throws(NoSuchFieldException::class)
        fun fromName(name: String): InputKind =
            entries.firstOrNull { it.encodedName == name } ?: throw NoSuchFieldException("No such TextInputType: $name")
    }
}

/** The keyboard type of a client; [value] is its [InputKind]. */
class InputTypeSpec(val value: Any?)

/** A client's autofill identity; [uniqueId] is null when the client takes no part in autofill. */
class AutofillSpec(val uniqueId: Any?)

/** A text client's configuration as sent with TextInput.setClient. */
class InputConfiguration(val inputType: InputTypeSpec, val autofill: AutofillSpec) {
    companion object {
        fun fromJson(json: JSONObject): InputConfiguration {
            val type = InputKind.fromName(json.getJSONObject("inputType").getString("name"))
            val autofill = json.optJSONObject("autofill")?.getString("uniqueIdentifier")
            return InputConfiguration(InputTypeSpec(type), AutofillSpec(autofill))
        }
    }
}

/** The text being edited, with its selection and composing range. */
data class EditingState(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val composingStart: Int,
    val composingEnd: Int,
) {
    companion object {
        fun fromJson(json: JSONObject) = EditingState(
            json.getString("text"),
            json.getInt("selectionBase"),
            json.getInt("selectionExtent"),
            json.getInt("composingBase"),
            json.getInt("composingExtent"),
        )
    }
}

/** The text-input channel's handler: applies Dart's client calls to the plugin in [target]. */
open class CallbackAdapter(@JvmField var target: Any?) {
    private val plugin get() = target as TextInputPlugin

    fun setClient(id: Int, configuration: InputConfiguration) {
        val plugin = plugin
        plugin.editable.removeListener(plugin)
        // The old client leaves autofill before the new configuration replaces it.
        plugin.notifyViewExited()
        plugin.inputTarget = TargetHolder(InputTargetType.FRAMEWORK_CLIENT, id, 18)
        plugin.configuration = configuration
        plugin.autofillConfiguration = if (configuration.autofill.uniqueId != null) configuration else null
        plugin.lastClientRect = null
        plugin.editable.addListener(plugin)
    }

    fun setPlatformViewClient(id: Int, usesVirtualDisplay: Boolean) {
        val plugin = plugin
        if (usesVirtualDisplay) {
            plugin.inputTarget = TargetHolder(InputTargetType.VIRTUAL_DISPLAY_PLATFORM_VIEW, id, 18)
            plugin.view.requestFocus()
            plugin.inputMethodManager.restartInput(plugin.view)
        } else {
            plugin.inputTarget = TargetHolder(InputTargetType.PHYSICAL_DISPLAY_PLATFORM_VIEW, id, 18)
        }
    }

    fun setEditingState(state: EditingState) {
        plugin.editable.state = state
    }

    /** Keeps the bounding box, in pixels, of the width x height box under the 4x4 column-major [transform]. */
    fun setEditableSizeAndTransform(width: Double, height: Double, transform: DoubleArray) {
        val affine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0
        var minX = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for ((x, y) in listOf(0.0 to 0.0, width to 0.0, width to height, 0.0 to height)) {
            val w = if (affine) 1.0 else 1.0 / (transform[3] * x + transform[7] * y + transform[15])
            val tx = (transform[0] * x + transform[4] * y + transform[12]) * w
            val ty = (transform[1] * x + transform[5] * y + transform[13]) * w
            minX = minOf(minX, tx); maxX = maxOf(maxX, tx)
            minY = minOf(minY, ty); maxY = maxOf(maxY, ty)
        }
        val density = plugin.view.resources.displayMetrics.density
        plugin.lastClientRect = Rect(
            (minX * density).toInt(), (minY * density).toInt(),
            ceil(maxX * density).toInt(), ceil(maxY * density).toInt()
        )
    }
}

/** A view's root window insets. */
class RootInsets(val impl: WindowInsets)

object InsetsLookup {
    fun rootInsetsOf(view: View): RootInsets? = view.rootWindowInsets?.let { RootInsets(it) }
}
