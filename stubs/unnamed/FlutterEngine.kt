// Stand-in for the Flutter engine (FlutterEngine, DartExecutor): no Dart runs here. It owns one messenger
// and the activity-result listeners that plugins register, and, as the engine does, starts its localization
// channel with the localization plugin (the app's own classes for them).
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    /** Listeners told of the host activity's results; one that returns true has handled it. */
    val activityResultListeners = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Boolean>()

    val activity: Activity? get() = context as? Activity

    val localizationChannel = MultiRoleHandler(dartExecutor.binaryMessenger).apply { second = MixedDispatcher(LocaleHelper(context), 0) }
}
