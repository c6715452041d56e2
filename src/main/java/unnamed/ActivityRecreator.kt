package unnamed

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Method

/** A fragment's state: its view owner and the view's saved registry bundle, kept until the view is restored. */
class FragmentState(val mViewLifecycleOwner: FragmentViewOwner, var mSavedViewRegistryState: Bundle?)

/** The owner of a fragment's view lifecycle and of that view's saved-state registry. */
class FragmentViewOwner {
    val savedStateRegistryController = SavedStateController()
}

/** A saved-state registry: restored once from a bundle, then each entry can be consumed once by key. */
class SavedStateController {
    private var restored: Bundle? = null
    var isRestored = false
        private set

    fun performRestore(savedState: Bundle?) {
        check(!isRestored) { "SavedStateRegistry was already restored." }
        restored = savedState?.getBundle(SAVED_COMPONENTS_KEY)
        isRestored = true
    }

    fun consumeRestoredStateForKey(key: String): Bundle? {
        check(isRestored) { "You can consumeRestoredStateForKey only after the registry was restored" }
        val state = restored?.getBundle(key)
        restored?.remove(key)
        return state
    }

    companion object {
        const val SAVED_COMPONENTS_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key"
    }
}

/**
 * Reflective handles for relaunching an activity below API 28 through the hidden ActivityThread methods.
 * Nothing here throws while loading: a missing method is null, a missing field throws when it is first read.
 */
object RecreateHelper {
    val mainHandler = Handler(Looper.getMainLooper())

    private val activityThreadClass: Class<*>? = try {
        Class.forName("android.app.ActivityThread")
    } catch (e: Throwable) {
        null
    }

    val tokenField: Field by lazy { Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true } }

    val mainThreadField: Field by lazy { Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true } }

    val performStopActivity3ParamsMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!, String::class.java)

    val performStopActivity2ParamsMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!)

    /** Only API 26 and 27 need the explicit relaunch request. */
    val requestRelaunchActivityMethod: Method? = if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
        method(
            "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java,
            Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, android.content.res.Configuration::class.java,
            android.content.res.Configuration::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!,
        )
    } else {
        null
    }

    private fun method(name: String, vararg types: Class<*>): Method? = try {
        activityThreadClass?.getDeclaredMethod(name, *types)?.apply { isAccessible = true }
    } catch (e: Throwable) {
        null
    }

    /** Stops the old instance on the main thread if it is still the one being recreated; true when queued. */
    fun queueOnStopIfNecessary(currentlyRecreatingToken: Any?, recreatingHashCode: Int, activity: Activity): Boolean {
        try {
            val token = tokenField.get(activity)
            if (token !== currentlyRecreatingToken || activity.hashCode() != recreatingHashCode) return false
            val activityThread = mainThreadField.get(activity)
            mainHandler.postAtFrontOfQueue {
                try {
                    if (performStopActivity3ParamsMethod != null) {
                        performStopActivity3ParamsMethod.invoke(activityThread, token, false, "AppCompat recreation")
                    } else {
                        performStopActivity2ParamsMethod?.invoke(activityThread, token, false)
                    }
                } catch (e: Throwable) {
                    Log.w("ActivityRecreator", "Exception while invoking performStopActivity: $e")
                }
            }
            return true
        } catch (e: Throwable) {
            Log.w("ActivityRecreator", "Exception while fetching field values: $e")
            return false
        }
    }
}

/**
 * Watches the activity being relaunched: if the old instance is destroyed and then paused without having
 * been started again, its onStop would be skipped, so it is stopped through the hidden method.
 */
class RecreateLifecycleCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    /** The token being relaunched, handed over by [PairSwitchRunnable] kind 2. */
    @Volatile
    var currentlyRecreatingToken: Any? = null
    private var activity: Activity? = activity
    private val recreatingHashCode = activity.hashCode()
    private var started = false
    private var destroyed = false
    private var stopQueued = false

    override fun onActivityStarted(activity: Activity) {
        if (this.activity === activity) started = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (destroyed && !started && !stopQueued &&
            RecreateHelper.queueOnStopIfNecessary(currentlyRecreatingToken, recreatingHashCode, activity)
        ) {
            stopQueued = true
            currentlyRecreatingToken = null
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
            destroyed = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** Kind 2: hands the relaunched token ([second]) to the callbacks ([first]). */
class PairSwitchRunnable(private val kind: Int, private val first: Any?, private val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (first as RecreateLifecycleCallbacks).currentlyRecreatingToken = second
        }
    }
}

/** Kind 2: unregisters the callbacks ([second]) from the application ([first]). */
class PairSwitchTask(private val kind: Int, private val first: Any?, private val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (first as Application).unregisterActivityLifecycleCallbacks(second as Application.ActivityLifecycleCallbacks)
        }
    }
}
