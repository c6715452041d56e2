/*
 * Persists home-screen widget data as JSON strings in one private SharedPreferences file and
 * exposes it to a method channel. handleMethodCall routes named calls to read, write, clear or
 * consume that data, converting between maps and org.json objects through mapToJson, toJsonValue,
 * jsonToMap and toJavaValue. Writes to the accent colors and the task widget state are followed by
 * refreshWidgets, which sends an update broadcast to the placed instances of each widget provider.
 * Pending completions and pending animations are kept as separate JSON arrays, and loading
 * animations also purges expired ones by removing their task from the stored widget state.
 * createEmojiConfig is an unrelated helper that builds an emoji font configuration from a system
 * font provider.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.util.Log
import app.lanrenix.AdhdTaskWidgetProvider
import app.lanrenix.AdhdTodayTasksWidgetProvider
import app.lanrenix.QuickEntryWidgetProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper for widget state storage.
 */
object WidgetStateStore {

    /**
     * Returns true when the method name is recognized, after answering through result exactly
     * once, and false for any other name so the caller can hand the call elsewhere without a reply
     * being sent.
     */
    fun handleMethodCall(context: Context, call: ChannelCall, result: ReplyHandler): Boolean {
        val method = call.method
        val args = call.arguments
        when (method) {
            "saveWidgetAccentColors" -> {
                // Any argument that is not a map, including null, clears the stored colors instead
                // of failing; the cast checks only for Map, and mapToJson later drops entries
                // whose keys are not strings.
                val colors = args as? Map<String, Any?>
                val prefs = context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE).edit()
                if (colors == null) {
                    prefs.remove("widget_accent_colors")
                } else {
                    prefs.putString("widget_accent_colors", mapToJson(colors).toString())
                }
                prefs.apply()
                refreshWidgets(context)
                result.success(null)
                return true
            }
            "saveAdhdTaskWidgetState" -> {
                // Unlike the accent colors, a missing or non-map argument is rejected with
                // invalid_args and the stored state is left unchanged.
                val payloadMap = args as? Map<String, Any?>
                if (payloadMap == null) {
                    result.error("invalid_args", "Expected state map", null)
                    return true
                }
                // The map is stored as given; entries without an entryId are only dropped later,
                // when parseWidgetState reads it back.
                val json = mapToJson(payloadMap).toString()
                context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
                    .edit()
                    .putString("adhd_task_widget_state", json)
                    .apply()
                refreshWidgets(context)
                result.success(null)
                return true
            }
            "getAdhdTaskWidgetState" -> {
                val jsonString = context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
                    .getString("adhd_task_widget_state", null)
                // A stored string that no longer parses is reported as null, the same as having no
                // state at all.
                val parsed = if (jsonString != null) {
                    try {
                        jsonToMap(JSONObject(jsonString))
                    } catch (_: Exception) {
                        null
                    }
                } else {
                    null
                }
                result.success(parsed)
                return true
            }
            "clearAdhdTaskWidgetState" -> {
                context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
                    .edit()
                    .remove("adhd_task_widget_state")
                    .apply()
                refreshWidgets(context)
                result.success(null)
                return true
            }
            "consumePendingAdhdTaskCompletions" -> {
                // Read-then-clear: the key is removed only when something was found, so an empty
                // read writes nothing, and because the in-memory preferences update at once, a
                // second consume returns an empty list.
                val completions = loadPendingCompletions(context)
                val consumed = if (completions.isEmpty()) {
                    emptyList()
                } else {
                    context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
                        .edit()
                        .remove("adhd_task_widget_pending_completions")
                        .apply()
                    // Optional fields that were absent are sent as null map values.
                    completions.map { completion ->
                        mapOf(
                            "entryId" to completion.entryId,
                            "scheduledDateLocalIso" to completion.scheduledDateLocalIso,
                            "occurrenceIndex" to completion.occurrenceIndex,
                            "source" to completion.source
                        )
                    }
                }
                result.success(consumed)
                return true
            }
            else -> return false
        }
    }

    fun loadPendingCompletions(context: Context): List<PendingCompletion> {
        val raw = context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .getString("adhd_task_widget_pending_completions", null)
            ?: return emptyList()
        // A corrupt array yields an empty list, while elements that are not objects or have a
        // blank trimmed entryId are skipped one by one; an occurrenceIndex key holding a
        // non-numeric value reads as 0.
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val entryId = obj.optString("entryId").trim()
                    if (entryId.isEmpty()) continue
                    add(
                        PendingCompletion(
                            entryId = entryId,
                            scheduledDateLocalIso = obj.optString("scheduledDateLocalIso").takeUnless(String::isBlank),
                            occurrenceIndex = if (obj.has("occurrenceIndex")) obj.optInt("occurrenceIndex") else null,
                            source = obj.optString("source").takeUnless(String::isBlank)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Always writes, so an empty list is stored as an empty JSON array; null fields are omitted,
     * which makes the loader's has check return null for them.
     */
    fun savePendingCompletions(context: Context, completions: List<PendingCompletion>) {
        val array = JSONArray()
        completions.forEach { completion ->
            array.put(JSONObject().apply {
                put("entryId", completion.entryId)
                completion.scheduledDateLocalIso?.let { put("scheduledDateLocalIso", it) }
                completion.occurrenceIndex?.let { put("occurrenceIndex", it) }
                completion.source?.let { put("source", it) }
            })
        }
        context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .edit()
            .putString("adhd_task_widget_pending_completions", array.toString())
            .apply()
    }

    fun loadPendingAnimations(context: Context): List<PendingAnimation> {
        val raw = context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .getString("adhd_today_pending_animations", null)
            ?: return emptyList()
        // Expiry is judged against wall-clock time captured once, so every entry in this call is
        // compared with the same instant.
        val now = System.currentTimeMillis()
        val all = try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val entryId = obj.optString("entryId").trim()
                    if (entryId.isEmpty()) continue
                    add(
                        PendingAnimation(
                            widgetTaskKey = obj.optString("widgetTaskKey"),
                            entryId = entryId,
                            scheduledDateLocalIso = obj.optString("scheduledDateLocalIso").takeUnless(String::isBlank),
                            occurrenceIndex = if (obj.has("occurrenceIndex")) obj.optInt("occurrenceIndex") else null,
                            removeAtMs = obj.optLong("removeAtMs")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
        // An entry without removeAtMs reads as 0 and is expired on its first load; for example,
        // with now at 1000, removeAtMs 900 expires and 1500 remains.
        val (expired, remaining) = all.partition { it.removeAtMs <= now }
        // Each expired entry is removed from the widget state, which saves and refreshes, and then
        // only the survivors are written back; if parsing failed, the list is empty and the stored
        // string is left as it is.
        if (expired.isNotEmpty()) {
            // A blank key becomes null so removeTaskFromState falls back to matching by entryId.
            expired.forEach { removeTaskFromState(context, it.widgetTaskKey.takeUnless(String::isBlank), it.entryId) }
            savePendingAnimations(context, remaining)
        }
        return remaining
    }

    /**
     * An empty list deletes the key instead of storing an empty array, unlike
     * savePendingCompletions.
     */
    fun savePendingAnimations(context: Context, animations: List<PendingAnimation>) {
        if (animations.isEmpty()) {
            context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
                .edit()
                .remove("adhd_today_pending_animations")
                .apply()
            return
        }
        val array = JSONArray()
        animations.forEach { animation ->
            array.put(JSONObject().apply {
                put("widgetTaskKey", animation.widgetTaskKey)
                put("entryId", animation.entryId)
                animation.scheduledDateLocalIso?.let { put("scheduledDateLocalIso", it) }
                animation.occurrenceIndex?.let { put("occurrenceIndex", it) }
                put("removeAtMs", animation.removeAtMs)
            })
        }
        context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .edit()
            .putString("adhd_today_pending_animations", array.toString())
            .apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed.
     */
    fun loadWidgetState(context: Context): WidgetState? {
        val raw = context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .getString("adhd_task_widget_state", null)
            ?: return null
        return try {
            val json = JSONObject(raw)
            parseWidgetState(json)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing tasks array gives an empty task list; task objects with a blank trimmed entryId
     * are skipped.
     */
    fun parseWidgetState(json: JSONObject): WidgetState {
        val tasksArray = json.optJSONArray("tasks") ?: JSONArray()
        val tasks = mutableListOf<TaskItem>()
        for (i in 0 until tasksArray.length()) {
            val obj = tasksArray.optJSONObject(i) ?: continue
            val entryId = obj.optString("entryId").trim()
            if (entryId.isEmpty()) continue
            // Without a stored key, derive one from entry id, date and occurrence index
            val widgetTaskKey = obj.optString("widgetTaskKey").takeUnless(String::isBlank)
                ?: run {
                    val scheduledDateLocalIso = obj.optString("scheduledDateLocalIso").takeUnless(String::isBlank)
                    val occurrenceIndex = if (obj.has("occurrenceIndex")) obj.optInt("occurrenceIndex") else null
                    val dueDateIso = obj.optString("dueDateIso").takeUnless(String::isBlank)
                    // A scheduled date takes precedence over a due date; for example, entry abc
                    // with neither date and index 3 gives the key abc||3.
                    val occurrenceKey = scheduledDateLocalIso ?: dueDateIso ?: ""
                    val occurrenceSuffix = occurrenceIndex?.toString() ?: ""
                    "$entryId|$occurrenceKey|$occurrenceSuffix"
                }
            tasks.add(
                TaskItem(
                    widgetTaskKey = widgetTaskKey,
                    entryId = entryId,
                    title = obj.optString("title"),
                    emoji = obj.optString("emoji"),
                    dueLabel = obj.optString("dueLabel").takeUnless { it.isBlank() },
                    isOverdue = obj.optBoolean("isOverdue", false),
                    priority = obj.optString("priority").takeUnless { it.isBlank() },
                    scheduledDateLocalIso = obj.optString("scheduledDateLocalIso").takeUnless { it.isBlank() },
                    occurrenceIndex = if (obj.has("occurrenceIndex")) obj.optInt("occurrenceIndex") else null,
                    dueDateIso = obj.optString("dueDateIso").takeUnless { it.isBlank() },
                    dueTimeMinutes = if (obj.has("dueTimeMinutes")) obj.optInt("dueTimeMinutes") else null,
                    dueDateLabel = obj.optString("dueDateLabel").takeUnless { it.isBlank() },
                    dueTimeLabel = obj.optString("dueTimeLabel").takeUnless { it.isBlank() },
                    listOrderIndex = if (obj.has("listOrderIndex")) obj.optInt("listOrderIndex") else null,
                )
            )
        }
        // isNull is true for a missing key and for an explicit JSON null, and saveWidgetState
        // writes null sleep fields as JSON null, so an unset window round-trips as null.
        return WidgetState(
            tasks = tasks,
            currentIndex = json.optInt("currentIndex", 0),
            hasCompletedToday = json.optBoolean("hasCompletedToday", false),
            sleepWindowStartMinutes = if (!json.isNull("sleepWindowStartMinutes")) json.optInt("sleepWindowStartMinutes") else null,
            sleepWindowEndMinutes = if (!json.isNull("sleepWindowEndMinutes")) json.optInt("sleepWindowEndMinutes") else null,
        )
    }

    /**
     * Null optional task fields are left out so that parseWidgetState reads them back as null; a
     * non-null but blank string field also reads back as null.
     */
    fun saveWidgetState(context: Context, state: WidgetState) {
        val json = mapToJson(
            mapOf(
                "tasks" to state.tasks.map { task ->
                    buildMap<String, Any?> {
                        put("widgetTaskKey", task.widgetTaskKey)
                        put("entryId", task.entryId)
                        put("title", task.title)
                        put("emoji", task.emoji)
                        task.dueLabel?.let { put("dueLabel", it) }
                        put("isOverdue", task.isOverdue)
                        task.priority?.let { put("priority", it) }
                        task.scheduledDateLocalIso?.let { put("scheduledDateLocalIso", it) }
                        task.occurrenceIndex?.let { put("occurrenceIndex", it) }
                        task.dueDateIso?.let { put("dueDateIso", it) }
                        task.dueTimeMinutes?.let { put("dueTimeMinutes", it) }
                        task.dueDateLabel?.let { put("dueDateLabel", it) }
                        task.dueTimeLabel?.let { put("dueTimeLabel", it) }
                        task.listOrderIndex?.let { put("listOrderIndex", it) }
                    }
                },
                "currentIndex" to state.currentIndex,
                "hasCompletedToday" to state.hasCompletedToday,
                "sleepWindowStartMinutes" to state.sleepWindowStartMinutes,
                "sleepWindowEndMinutes" to state.sleepWindowEndMinutes,
            )
        ).toString()
        context.getSharedPreferences("lanrenix_widget_state", Context.MODE_PRIVATE)
            .edit()
            .putString("adhd_task_widget_state", json)
            .apply()
        // The write is followed by a refresh so placed widgets redraw from the new state.
        refreshWidgets(context)
    }

    /**
     * Each provider gets an explicit-component update broadcast carrying its own widget ids, and
     * the broadcast is skipped when no instance of that provider is placed.
     */
    fun refreshWidgets(context: Context) {
        AppWidgetManager.getInstance(context).apply {
            ComponentName(context, QuickEntryWidgetProvider::class.java).let { component ->
                val ids = getAppWidgetIds(component)
                if (ids.isNotEmpty()) {
                    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                        setComponent(component)
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    })
                }
            }
            // The class lookup guards the two task providers; a ClassNotFoundException skips that
            // provider without error.
            try {
                Class.forName("app.lanrenix.AdhdTaskWidgetProvider")
                ComponentName(context, AdhdTaskWidgetProvider::class.java).let { component ->
                    val ids = getAppWidgetIds(component)
                    if (ids.isNotEmpty()) {
                        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                            setComponent(component)
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        })
                    }
                }
            } catch (_: ClassNotFoundException) {
            }
            try {
                Class.forName("app.lanrenix.AdhdTodayTasksWidgetProvider")
                ComponentName(context, AdhdTodayTasksWidgetProvider::class.java).let { component ->
                    val ids = getAppWidgetIds(component)
                    if (ids.isNotEmpty()) {
                        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                            setComponent(component)
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        })
                    }
                }
            } catch (_: ClassNotFoundException) {
            }
        }
    }

    /**
     * Matches by widgetTaskKey when one is given and non-blank, otherwise by entryId; only the
     * first matching task is removed.
     */
    fun removeTaskFromState(context: Context, widgetTaskKey: String?, entryId: String) {
        val state = loadWidgetState(context) ?: return
        val removeIndex = state.tasks.indexOfFirst { task ->
            if (!widgetTaskKey.isNullOrBlank()) task.widgetTaskKey == widgetTaskKey
            else task.entryId == entryId
        }
        // Even with no match, widgets are refreshed so they redraw from the current state.
        if (removeIndex == -1) {
            refreshWidgets(context)
            return
        }
        val updatedTasks = state.tasks.filterIndexed { index, _ -> index != removeIndex }
        // Keeps the selection at the removed position, clamped to the new end; removing index 2 of
        // three tasks leaves two, so the index becomes min(2, 1) = 1, and an emptied list resets
        // it to 0.
        val newIndex = if (updatedTasks.isEmpty()) 0 else minOf(removeIndex, updatedTasks.size - 1)
        // Every successful removal marks hasCompletedToday as true and keeps the sleep window
        // unchanged.
        saveWidgetState(
            context,
            WidgetState(
                tasks = updatedTasks,
                currentIndex = newIndex,
                hasCompletedToday = true,
                sleepWindowStartMinutes = state.sleepWindowStartMinutes,
                sleepWindowEndMinutes = state.sleepWindowEndMinutes,
            )
        )
    }

    // Helpers
    fun createEmojiConfig(context: Context): FontRequestEmojiCompatConfig? {
        // The helper class is chosen by API level, and the same constructor argument is passed to
        // either one.
        val signatureLookup: DefaultEmojiCompatConfigHelper =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DefaultEmojiCompatConfigHelperApi28(12)
            } else {
                DefaultEmojiCompatConfigHelper(12)
            }
        val pm = context.packageManager
        Preconditions.checkNotNull(pm, "Package manager required to locate emoji font provider")
        // Only system-installed providers are accepted
        val providerInfo = pm
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull { resolveInfo: ResolveInfo ->
                val providerInfo = resolveInfo.providerInfo
                val appInfo = providerInfo?.applicationInfo
                // A result without provider or application info gets flags of 0 and is therefore
                // rejected.
                val flags = appInfo?.flags ?: 0
                (flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
            }?.providerInfo

        // The certificates argument is a single inner list holding the byte form of each signing
        // signature of the provider's package.
        val fontRequest = providerInfo?.let { info: ProviderInfo ->
            try {
                FontRequest(
                    /* providerAuthority = */ info.authority,
                    /* providerPackage = */ info.packageName,
                    /* query = */ "emojicompat-emoji-font",
                    /* certificates = */ listOf(
                        signatureLookup.getSigningSignatures(pm, info.packageName).map { it.toByteArray() }
                    ),
                    null,
                    null,
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that cannot be looked up is logged and yields no font request.
                Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                null
            }
        }
        val fontRequestLoader = fontRequest?.let { FontRequestMetadataLoader(context, it) }
        // A missing provider or a failed lookup propagates as null, so the caller gets no
        // configuration.
        return fontRequestLoader?.let { FontRequestEmojiCompatConfig(it) }
    }

    // Bridge helpers
    fun mapToJson(map: Map<*, *>): JSONObject = JSONObject().apply {
        // Entries whose key is not a String are skipped silently, while null values are kept as
        // JSON null.
        map.forEach { (key, value) ->
            val strKey = key as? String ?: return@forEach
            put(strKey, toJsonValue(value))
        }
    }

    /**
     * Maps and lists are converted recursively, strings, numbers and booleans pass through, and
     * any other type is stored as its toString text.
     */
    fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> mapToJson(value)
        is List<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
        is String, is Number, is Boolean -> value
        else -> value.toString()
    }

    /**
     * Each value is converted recursively, so nested objects and arrays become maps and lists.
     */
    fun jsonToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> toJavaValue(json.get(key)) }

    /**
     * JSON null becomes Kotlin null; numbers and other primitives are left as the types org.json
     * produced when parsing.
     */
    fun toJavaValue(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> buildList { for (i in 0 until value.length()) add(toJavaValue(value.get(i))) }
        else -> value
    }
}
