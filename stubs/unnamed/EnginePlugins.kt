// Stand-ins for two of the Flutter engine's own plugins: process text (ProcessTextPlugin), which lists and
// runs the device's ACTION_PROCESS_TEXT activities, and spell check (SpellCheckPlugin), which asks the
// device's spell checker through TextServicesManager.
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager

class ProcessTextPlugin(private val engine: FlutterEngine) : TextActionHandler {
    private val pending = HashMap<Int, ReplyHandler>()
    private var nextRequestCode = 0xF000

    init {
        engine.activityResultListeners.add(::onActivityResult)
    }

    private fun actions() = engine.context.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)

    /** The text-processing activities as {activity name: label}. */
    override fun queryTextActions(): Any? =
        actions().associate { it.activityInfo.name to it.loadLabel(engine.context.packageManager).toString() }

    /** Starts activity [id] on [text]; [reply] gets the text it returns, or null when it is cancelled. */
    override fun processTextAction(id: String, text: String, readOnly: Boolean, reply: ReplyHandler) {
        // A missing activity or an unknown id throws here, whereas Flutter's ProcessTextPlugin
        // answers reply with an error instead.
        val activity = engine.activity ?: error("Text processing needs an activity")
        val info = actions().firstOrNull { it.activityInfo.name == id }?.activityInfo
            ?: error("Text processing activity not found: $id")
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setClassName(info.packageName, info.name).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly)
        val requestCode = nextRequestCode++
        pending[requestCode] = reply
        activity.startActivityForResult(intent, requestCode)
    }

    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val reply = pending.remove(requestCode) ?: return false
        reply.success(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) else null)
        return true
    }
}

class SpellCheckPlugin(private val context: Context) : SpellCheckHandler {
    /** Answers each misspelled span of [text] as {startIndex, endIndex (inclusive), suggestions}. */
    override fun initiateSpellCheck(locale: String, text: String, reply: ReplyHandler) {
        // A new spell checker session is opened for each request and closed once it has answered,
        // and a second request while one is still pending is accepted; Flutter's SpellCheckPlugin
        // keeps one session open and answers such a request with an error.
        var session: SpellCheckerSession? = null
        val listener = object : SpellCheckerSession.SpellCheckerSessionListener {
            override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) {}

            override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {
                val spans = ArrayList<Map<String, Any>>()
                results.orEmpty().filterNotNull().forEach { sentence ->
                    for (i in 0 until sentence.suggestionsCount) {
                        val info = sentence.getSuggestionsInfoAt(i)
                        if (info.suggestionsAttributes and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO == 0) continue
                        val start = sentence.getOffsetAt(i)
                        val suggestions = List(info.suggestionsCount.coerceAtLeast(0)) { info.getSuggestionAt(it) }
                        spans += mapOf("startIndex" to start, "endIndex" to start + sentence.getLengthAt(i) - 1, "suggestions" to suggestions)
                    }
                }
                session?.close()
                reply.success(spans)
            }
        }
        session = context.getSystemService(TextServicesManager::class.java)
            ?.newSpellCheckerSession(null, LocaleHelper.localeFor(locale), listener, true)
            ?: error("No spell checker session for $locale")
        session.getSentenceSuggestions(arrayOf(TextInfo(text)), 5)
    }
}
