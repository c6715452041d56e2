// Stand-in for the Flutter engine (FlutterEngine, DartExecutor, FlutterView): no Dart runs here. It owns one
// messenger, the activity-result listeners that plugins register, the Flutter view (a plain focusable View,
// nothing drawn) and the keyboard's key-state responder, and, as the engine does, starts its system channels
// (localization, keyboard, text input, platform views, process text, spell check) with the app's own handlers.
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import io.flutter.plugin.editing.TextInputPlugin

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    /** Listeners told of the host activity's results; one that returns true has handled it. */
    val activityResultListeners = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Boolean>()

    val activity: Activity? get() = context as? Activity

    /** The view Flutter would draw into; the host activity shows it, and text input acts on it. */
    val flutterView = View(context).apply {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /** Keeps the keys held down; the host activity hands it each key event it dispatches. */
    val keyboardResponder = KeyboardStateResponder()

    /** The platform-views controller; plugins register their view factories in its registry. */
    val platformViewsController = ViewHostController(context)

    val localizationChannel = MultiRoleHandler(dartExecutor.binaryMessenger).apply { second = MixedDispatcher(LocaleHelper(context), 0) }

    init {
        val messenger = dartExecutor.binaryMessenger
        val keyboardManager = MultiRoleState(16, false).apply { first = arrayOf<KeyResponder>(keyboardResponder) }
        MethodChannel(messenger, "flutter/keyboard").setMethodCallHandler(MultiRoleHandler(MultiRoleRunner(keyboardManager, 16)))
        MethodChannel(messenger, "flutter/textinput")
            .setMethodCallHandler(MixedDispatcher(SystemChannel(CallbackAdapter(TextInputPlugin(flutterView))), 0))
        MethodChannel(messenger, "flutter/platform_views")
            .setMethodCallHandler(MixedDispatcher(SystemChannel(HandlerBridge(platformViewsController)), 7))
        MethodChannel(messenger, "flutter/processtext").setMethodCallHandler(MixedDispatcher(SystemChannel(ProcessTextPlugin(this)), 9))
        MethodChannel(messenger, "flutter/spellcheck").setMethodCallHandler(MixedDispatcher(HandlerBridge(SpellCheckPlugin(context)), 18))
    }
}
