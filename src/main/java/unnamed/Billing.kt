package unnamed

import android.content.Intent
import android.util.Log

// The billing client's internals that read an activity result: the outcome, and the response code
// carried in its intent.

/** An activity result: its code and data. */
data class ActivityOutcome(val resultCode: Int, val data: Intent?)

/** A billing response code. */
class BillingOutcome(val responseCode: Int)

object BillingLog {
    const val OK = 0
    const val ERROR = 6

    /** The response code in [data]'s extras; a missing intent or extras, or a code of another type, is an error. */
    fun resultFromIntent(data: Intent?, tag: String): BillingOutcome {
        if (data == null) {
            warn(tag, "Got null intent!")
            return BillingOutcome(ERROR)
        }
        val extras = data.extras
        if (extras == null) {
            warn(tag, "Unexpected null bundle received!")
            return BillingOutcome(ERROR)
        }
        @Suppress("DEPRECATION")
        return when (val code = extras.get("RESPONSE_CODE")) {
            null -> {
                // The billing service leaves the code out when it is OK.
                Log.v(tag, "getResponseCodeFromBundle() got null response code, assuming OK")
                BillingOutcome(OK)
            }
            is Int -> BillingOutcome(code)
            else -> {
                warn(tag, "Unexpected type for bundle response code: " + code.javaClass.name)
                BillingOutcome(ERROR)
            }
        }
    }

    fun warn(tag: String, message: String) = Log.w(tag, message)
}
