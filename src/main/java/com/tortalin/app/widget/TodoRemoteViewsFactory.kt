package com.tortalin.app.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.tortalin.app.R
import org.json.JSONArray

class TodoRemoteViewsFactory(
    private val context: Context,
    private val filterListId: String
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * loadTodos and onDestroy replace this whole list; the getters only read it.
     */
    private var todos: List<TodoData> = emptyList()

    data class TodoData(
        val id: String,
        val title: String,
        val completed: Boolean,
        val hasLinkedNote: Boolean,
        val hasDueDate: Boolean,
        val dueLabel: String?
    )

    override fun onCreate() {
        loadTodos()
    }

    override fun onDataSetChanged() {
        loadTodos()
    }

    override fun onDestroy() {
        todos = emptyList()
    }

    override fun getCount(): Int = todos.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position past the cached list returns an empty row layout instead of throwing.
        if (position >= todos.size) {
            return RemoteViews(context.packageName, R.layout.widget_todo_item)
        }

        val todo = todos[position]
        val views = RemoteViews(context.packageName, R.layout.widget_todo_item)

        views.setTextViewText(R.id.todo_title, todo.title)

        if (todo.completed) {
            // setPaintFlags replaces the whole flag set, so anti-aliasing is ORed in here. The
            // open branch sets its flags explicitly so no strike-through is left behind.
            views.setInt(R.id.todo_title, "setPaintFlags",
                android.graphics.Paint.STRIKE_THRU_TEXT_FLAG or
                android.graphics.Paint.ANTI_ALIAS_FLAG)
            views.setTextColor(R.id.todo_title, 0xFF9CA3AF.toInt())
            views.setImageViewResource(R.id.todo_checkbox, R.drawable.ic_checkbox_checked)
        } else {
            views.setInt(R.id.todo_title, "setPaintFlags",
                android.graphics.Paint.ANTI_ALIAS_FLAG)
            views.setTextColor(R.id.todo_title, 0xFFE5E7EB.toInt())
            views.setImageViewResource(R.id.todo_checkbox, R.drawable.ic_checkbox_unchecked)
        }

        // The label appears only when dueDate is non-empty and dueLabel is present.
        if (todo.hasDueDate && todo.dueLabel != null) {
            views.setTextViewText(R.id.todo_due_label, todo.dueLabel)
            views.setViewVisibility(R.id.todo_due_label, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.todo_due_label, android.view.View.GONE)
        }

        if (todo.hasLinkedNote) {
            views.setViewVisibility(R.id.todo_link_indicator, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.todo_link_indicator, android.view.View.GONE)
        }

        // This intent is merged into the list's pending intent template when the row is tapped.
        val fillInIntent = Intent().apply {
            putExtra("todo_id", todo.id)
        }
        views.setOnClickFillInIntent(R.id.todo_item_root, fillInIntent)

        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are plain positions and hasStableIds is false, so rows are not tracked across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false

    private fun loadTodos() {
        val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("todos_json", "[]") ?: "[]"

        try {
            val arr = JSONArray(jsonStr)
            // Example sort: open "10", open "9" and completed "11" come out as 9, 10, 11, because
            // ids compare as strings and uncompleted tasks sort first.
            val all = mutableListOf<TodoData>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val listId = obj.optString("listId", "")
                // An empty filter keeps every task. A task with no listId matches only the empty
                // filter.
                if (filterListId.isNotEmpty() && listId != filterListId) continue
                all.add(
                    TodoData(
                        id = obj.optString("id", ""),
                        title = obj.optString("title", "Untitled"),
                        completed = obj.optBoolean("completed", false),
                        hasLinkedNote = !obj.isNull("linkedNoteId") && obj.optString("linkedNoteId", "").isNotEmpty(),
                        hasDueDate = !obj.isNull("dueDate") && obj.optString("dueDate", "").isNotEmpty(),
                        dueLabel = if (obj.isNull("dueLabel")) null else obj.optString("dueLabel")
                    )
                )
            }
            // Open tasks first, then by id descending; show at most 10
            todos = all.sortedWith(compareBy<TodoData> { it.completed }.thenByDescending { it.id }).take(10)
        } catch (e: Exception) {
            // Any parse failure, including an element that is not an object, empties the whole
            // list rather than showing part of it.
            todos = emptyList()
        }
    }
}
