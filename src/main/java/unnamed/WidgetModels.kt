package unnamed

/** A task completion waiting for Dart to read it through consumePendingAdhdTaskCompletions. */
data class PendingCompletion(
    val entryId: String,
    val scheduledDateLocalIso: String?,
    val occurrenceIndex: Int?,
    val source: String?,
) {
    /**
     * The notification receiver's names: the completion day stands for the scheduled date and the
     * requester for the source; resumeAt is not kept.
     */
    constructor(
        entryId: String,
        completedDay: String,
        @Suppress("UNUSED_PARAMETER") resumeAt: Long?,
        requestedBy: String,
    ) : this(entryId = entryId, scheduledDateLocalIso = completedDay, occurrenceIndex = null, source = requestedBy)
}

/** A "done" animation on the today widget; the task leaves the widget state at [removeAtMs]. */
data class PendingAnimation(
    val widgetTaskKey: String,
    val entryId: String,
    val scheduledDateLocalIso: String?,
    val occurrenceIndex: Int?,
    val removeAtMs: Long,
)

/** One task as the widgets show it. */
data class TaskItem(
    val widgetTaskKey: String,
    val entryId: String,
    val title: String,
    val emoji: String,
    val dueLabel: String?,
    val isOverdue: Boolean,
    val priority: String?,
    val scheduledDateLocalIso: String?,
    val occurrenceIndex: Int?,
    val dueDateIso: String?,
    val dueTimeMinutes: Int?,
    val dueDateLabel: String?,
    val dueTimeLabel: String?,
    val listOrderIndex: Int?,
)

/** The task widget's state as Dart saved it; [currentIndex] is the task the widget shows. */
data class WidgetState(
    val tasks: List<TaskItem>,
    val currentIndex: Int,
    val hasCompletedToday: Boolean,
    val sleepWindowStartMinutes: Int?,
    val sleepWindowEndMinutes: Int?,
)
