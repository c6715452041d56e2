/*
 * Renders the app's home-screen widgets. Each provider builds its title and up to four buttons,
 * then hands them to render. render fills one shared layout, points each button at MainActivity
 * with a WIDGET_* action and the task's extras, and pushes the result to every widget id. Two
 * providers read their tasks from WidgetStateStore on each update.
 */
package app.lanrenix

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.lanrenix.adhd.R
import unnamed.TaskItem
import unnamed.WidgetStateStore

/**
 * Button slots in display order; render pairs buttons with these by index, so any button past the
 * fourth is never shown.
 */
private val buttonIds = listOf(R.id.widget_button_1, R.id.widget_button_2, R.id.widget_button_3, R.id.widget_button_4)

/** A widget button: its label and the WIDGET_* action (with extras) it opens MainActivity with. */
private class WidgetButton(val label: String, val action: String, val extras: Map<String, Any?> = emptyMap())

/**
 * Identifies the task for MainActivity; every task button of a widget carries the same four
 * extras.
 */
private fun taskExtras(task: TaskItem) = mapOf(
    "entryId" to task.entryId,
    "widgetTaskKey" to task.widgetTaskKey,
    "scheduledDateLocalIso" to task.scheduledDateLocalIso,
    "occurrenceIndex" to task.occurrenceIndex,
)

/**
 * The trim drops the leading space when emoji is empty, e.g. "" and "Walk" give "Walk".
 */
private fun taskLine(task: TaskItem) = "${task.emoji} ${task.title}".trim()

/** Shows [title] and up to four buttons on every widget in [ids]; [requestBase] keeps each button's PendingIntent apart. */
private fun render(context: Context, manager: AppWidgetManager, ids: IntArray, requestBase: Int, title: String, buttons: List<WidgetButton>) {
    val views = RemoteViews(context.packageName, R.layout.widget)
    views.setTextViewText(R.id.widget_title, title)
    buttonIds.forEachIndexed { index, viewId ->
        val button = buttons.getOrNull(index)
        // Slots without a button are hidden, so an empty list leaves only the title visible.
        views.setViewVisibility(viewId, if (button == null) View.GONE else View.VISIBLE)
        if (button != null) {
            val intent = Intent(context, MainActivity::class.java).setAction("app.lanrenix.${button.action}")
            // Only String and Int values are copied; any other value, null included, is left off
            // the intent.
            button.extras.forEach { (key, value) ->
                when (value) {
                    is String -> intent.putExtra(key, value)
                    is Int -> intent.putExtra(key, value)
                }
            }
            views.setTextViewText(viewId, button.label)
            // The request code is requestBase plus the slot, giving 0–3, 10–13 and 20–23 across
            // the three providers. This keeps their PendingIntents distinct, and
            // FLAG_UPDATE_CURRENT swaps in the newest extras when the same slot is rendered again.
            views.setOnClickPendingIntent(
                viewId,
                PendingIntent.getActivity(context, requestBase + index, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
    }
    manager.updateAppWidget(ids, views)
}

/** Quick capture: text, photo, voice and quick add. */
class QuickEntryWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(
            context, appWidgetManager, appWidgetIds, 0, context.getString(R.string.app_name),
            listOf(
                WidgetButton(context.getString(R.string.widget_text), "WIDGET_TEXT"),
                WidgetButton(context.getString(R.string.widget_photo), "WIDGET_PHOTO"),
                WidgetButton(context.getString(R.string.widget_voice), "WIDGET_VOICE"),
                WidgetButton(context.getString(R.string.widget_quick_add), "WIDGET_QUICK_ADD"),
            ),
        )
    }
}

/** The current task of the stored widget state, with next, start, done and open. */
class AdhdTaskWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val state = WidgetStateStore.loadWidgetState(context)
        // getOrNull makes a currentIndex outside the list fall through to the empty state, just as
        // a missing state does.
        val task = state?.tasks?.getOrNull(state.currentIndex)
        if (task == null) {
            // Completing today's tasks shows the all-done text rather than no-tasks; a null state
            // counts as not completed.
            val empty = if (state?.hasCompletedToday == true) R.string.widget_all_done else R.string.widget_no_tasks
            render(context, appWidgetManager, appWidgetIds, 10, context.getString(empty), emptyList())
            return
        }
        val extras = taskExtras(task)
        render(
            context, appWidgetManager, appWidgetIds, 10, taskLine(task),
            listOf(
                WidgetButton(context.getString(R.string.widget_next), "WIDGET_TASK_NEXT", extras),
                WidgetButton(context.getString(R.string.widget_start), "WIDGET_TASK_START", extras),
                WidgetButton(context.getString(R.string.widget_done), "WIDGET_TASK_COMPLETE", extras),
                WidgetButton(context.getString(R.string.widget_open), "WIDGET_OPEN_TASK", extras),
            ),
        )
    }
}

/** Today's tasks after expired "done" animations are removed: one line each, the first three as buttons. */
class AdhdTodayTasksWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before the state is read, so the tasks loaded next already reflect its removals.
        WidgetStateStore.loadPendingAnimations(context)
        val tasks = WidgetStateStore.loadWidgetState(context)?.tasks.orEmpty()
        // The title lists every task, one per line, while only the first three get buttons.
        val title = if (tasks.isEmpty()) context.getString(R.string.widget_no_tasks) else tasks.joinToString("\n", transform = ::taskLine)
        // Three task buttons plus the fixed "all" button fill the four slots exactly; with no
        // tasks, only "all" is shown.
        render(
            context, appWidgetManager, appWidgetIds, 20, title,
            tasks.take(3).map { WidgetButton(taskLine(it), "WIDGET_OPEN_TASK", taskExtras(it)) } +
                WidgetButton(context.getString(R.string.widget_all), "WIDGET_OPEN_ENTRIES_LIST"),
        )
    }
}
