// Stand-in for Flutter's FlutterFragmentActivity and FlutterFragment: the activity creates one engine,
// configures it once after onCreate has returned, and cleans it up when destroyed. It shows the engine's
// Flutter view and hands each key event it dispatches to the engine's key-state responder.
package unnamed

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

class FlutterFragment : Fragment() {
    val delegate = Delegate()

    class Delegate {
        /** True when the engine was handed in from outside, whose plugins are then registered already. */
        var engineInjected = false
    }
}

open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
    var flutterFragment: FlutterFragment? = null
    private var configured = false

    val supportFragmentManager: FragmentManager get() = fragmentManager

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { setContentView(it.flutterView) }
        flutterFragment = FlutterFragment().also {
            fragmentManager.beginTransaction().add(it, "flutter_fragment").commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        val engine = flutterEngine
        if (!configured && engine != null) {
            configured = true
            configureFlutterEngine(engine)
        }
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        flutterEngine?.keyboardResponder?.onKey(event.scanCode.toLong(), event.keyCode.toLong(), event.action == KeyEvent.ACTION_DOWN)
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.activityResultListeners?.firstOrNull { it(requestCode, resultCode, data) }
    }
}
