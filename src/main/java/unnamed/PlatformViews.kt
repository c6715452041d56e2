package unnamed

import android.content.Context
import android.view.MotionEvent
import android.view.View

// The engine's system channels and the platform-views controller they drive: views made by registered
// factories, kept by id, focused, touched, turned and disposed on Dart's request.

/** A system channel's end in the app: [handler] does the work; with none set, calls get no reply. */
class SystemChannel(@JvmField var handler: Any? = null)

typealias ViewChannel = SystemChannel
typealias TextActionChannel = SystemChannel
typealias InputChannel = SystemChannel

/** A view shown inside the Flutter UI. */
interface PlatformView {
    fun getView(): View?

    fun dispose()
}

/** Makes platform views of one type; [argsCodec] decodes their creation arguments. */
abstract class ViewFactory(val argsCodec: MessageCodec) {
    abstract fun create(context: Context, args: Any?): PlatformView
}

/** The factories by view type. */
class ViewRegistry {
    val factories = HashMap<String?, ViewFactory>()
}

/** The engine's native side, as far as platform views ask it. */
class FlutterJni(private val surfaceControlEnabled: Boolean) {
    @Suppress("FunctionName")
    fun IsSurfaceControlEnabled(): Boolean = surfaceControlEnabled
}

class ViewHostController(val context: Context, val flutterJni: FlutterJni? = null) {
    val registry = ViewRegistry()
    val views = HashMap<Int, PlatformView>()
}

/** A touch on a platform view as Dart sends it; pointers are lists of [id, toolType] and of 9 coords. */
data class TouchEvent(
    val viewId: Int,
    val downTime: Number,
    val eventTime: Number,
    val action: Int,
    val pointerCount: Int,
    val rawPointerProperties: Any?,
    val rawPointerCoords: Any?,
    val metaState: Int,
    val buttonState: Int,
    val xPrecision: Float,
    val yPrecision: Float,
    val deviceId: Int,
    val edgeFlags: Int,
    val source: Int,
    val flags: Int,
    val motionEventId: Long,
)

/**
 * The handler behind a system channel. For platform views [target] is the [ViewHostController] and the
 * methods act on its views, throwing IllegalStateException for an unknown id; for spell check [target]
 * is the [SpellCheckHandler].
 */
open class HandlerBridge(@JvmField var target: Any?) {
    private fun viewOf(id: Int, what: String): View {
        val platformView = (target as ViewHostController).views[id]
            ?: throw IllegalStateException("$what an unknown platform view with id: $id")
        return platformView.getView() ?: throw IllegalStateException("Platform view $id has no view")
    }

    fun clearFocus(id: Int) {
        viewOf(id, "Trying to clear focus on").clearFocus()
    }

    fun setDirection(id: Int, direction: Int) {
        viewOf(id, "Trying to set direction $direction on").layoutDirection = direction
    }

    fun dispose(id: Int) {
        viewOf(id, "Trying to dispose")
        (target as ViewHostController).views.remove(id)!!.dispose()
    }

    fun onTouch(touch: TouchEvent) {
        val view = viewOf(touch.viewId, "Sending touch to")
        val properties = (touch.rawPointerProperties as List<*>).map {
            val p = it as List<*>
            MotionEvent.PointerProperties().apply {
                id = p[0] as Int
                toolType = p[1] as Int
            }
        }
        val coords = (touch.rawPointerCoords as List<*>).map {
            val c = (it as List<*>).map { v -> (v as Number).toFloat() }
            MotionEvent.PointerCoords().apply {
                orientation = c[0]; pressure = c[1]; size = c[2]
                toolMajor = c[3]; toolMinor = c[4]; touchMajor = c[5]; touchMinor = c[6]
                x = c[7]; y = c[8]
            }
        }
        val event = MotionEvent.obtain(
            touch.downTime.toLong(), touch.eventTime.toLong(), touch.action, touch.pointerCount,
            properties.toTypedArray(), coords.toTypedArray(), touch.metaState, touch.buttonState,
            touch.xPrecision, touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source, touch.flags
        )
        view.dispatchTouchEvent(event)
        event.recycle()
    }
}

/** Lists and runs the device's text-processing actions. */
interface TextActionHandler {
    fun queryTextActions(): Any?

    fun processTextAction(id: String, text: String, readOnly: Boolean, reply: ReplyHandler)
}

interface SpellCheckHandler {
    fun initiateSpellCheck(locale: String, text: String, reply: ReplyHandler)
}
