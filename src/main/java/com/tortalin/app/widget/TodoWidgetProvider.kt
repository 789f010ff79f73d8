package com.tortalin.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.tortalin.app.MainActivity
import com.tortalin.app.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * TodoWidgetProvider — Home Screen Widget for todos
 *
 * Supports two modes:
 * - All Todos: shows incomplete tasks from all lists
 * - List View: shows incomplete tasks from a specific todo list
 */
class TodoWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "TodoWidget"
        const val ACTION_TOGGLE_TODO = "com.tortalin.app.TOGGLE_TODO"
        const val ACTION_OPEN_APP = "com.tortalin.app.OPEN_TODOS"

        /**
         * Update all todo widget instances.
         */
        fun updateAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            // Each widget is built under its own try/catch, so one failure does not stop the rest.
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        /**
         * Toggle a todo's completed status in SharedPreferences.
         */
        private fun toggleTodoInPrefs(context: Context, todoId: String) {
            val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
            val todosJson = prefs.getString("todos_json", "[]") ?: "[]"

            try {
                val json = JSONArray(todosJson)
                for (i in 0 until json.length()) {
                    val todo = json.getJSONObject(i)
                    if (todo.optString("id") == todoId) {
                        val newCompleted = !todo.optBoolean("completed", false)
                        todo.put("completed", newCompleted)
                        break
                    }
                }
                prefs.edit().putString("todos_json", json.toString()).apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error toggling todo $todoId", e)
            }
        }

        /**
         * If anything throws, the error is logged and this widget keeps its previous views.
         */
        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_todo_list)

                // An empty selection means no list was chosen, which the count below treats as all
                // lists.
                val listId = WidgetConfigActivity.getSelection(context, "todo", appWidgetId)

                // Set up the ListView adapter
                val serviceIntent = Intent(context, TodoWidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("filter_list_id", listId)
                    // Intent equality ignores extras, so encoding the intent into its data URI
                    // keeps the service intents of different widgets or filters distinct.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(R.id.todo_list_view, serviceIntent)
                views.setEmptyView(R.id.todo_list_view, R.id.empty_view)

                // Header tap → open app
                val openIntent = Intent(context, TodoWidgetProvider::class.java).apply {
                    action = ACTION_OPEN_APP
                }
                val openPending = PendingIntent.getBroadcast(
                    context, appWidgetId, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_header, openPending)

                // Set up pending intent template for item clicks (toggle)
                val toggleIntent = Intent(context, TodoWidgetProvider::class.java).apply {
                    action = ACTION_TOGGLE_TODO
                }
                val togglePending = PendingIntent.getBroadcast(
                    context, appWidgetId + 1000, toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                views.setPendingIntentTemplate(R.id.todo_list_view, togglePending)

                // Update subtitle with active task count
                val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
                val todosJson = prefs.getString("todos_json", "[]") ?: "[]"
                try {
                    val todos = JSONArray(todosJson)
                    var activeCount = 0
                    for (i in 0 until todos.length()) {
                        val todo = todos.getJSONObject(i)
                        val todoListId = todo.optString("listId", "")
                        if ((listId.isEmpty() || todoListId == listId) && !todo.optBoolean("completed", false)) {
                            activeCount++
                        }
                    }
                    views.setTextViewText(R.id.widget_subtitle, if (activeCount == 1) "1 task" else "$activeCount tasks")
                } catch (e: Exception) {
                    // Unparsable JSON or a non-object element shows "0 tasks" but still lets the
                    // rest of the update proceed.
                    views.setTextViewText(R.id.widget_subtitle, "0 tasks")
                }

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating todo widget $appWidgetId", e)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still routes the standard widget broadcasts to onUpdate and onDeleted.
        // The custom actions fall through to the when below.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_TOGGLE_TODO -> {
                val todoId = intent.getStringExtra("todo_id") ?: return

                // Update local data immediately
                toggleTodoInPrefs(context, todoId)

                // Refresh the widget list
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, TodoWidgetProvider::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
                if (widgetIds.isNotEmpty()) {
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.todo_list_view)
                    updateAllWidgets(context, appWidgetManager, widgetIds)
                }

                // Also store a "pending toggle" so the app can pick it up via getPendingToggles
                val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
                val pending = prefs.getString("pending_toggles", "") ?: ""
                // The ids are kept as a comma-separated string with no deduplication. Example: ""
                // becomes "t1", then "t1,t2", and a second toggle of t1 gives "t1,t2,t1". The
                // string grows until getPendingToggles removes it.
                val updated = if (pending.isEmpty()) todoId else "$pending,$todoId"
                prefs.edit().putString("pending_toggles", updated).apply()
            }

            ACTION_OPEN_APP -> {
                val openApp = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    data = Uri.parse("tortalin://todos")
                }
                context.startActivity(openApp)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidgetConfigActivity.clearSelection(context, "todo", appWidgetId)
        }
    }
}
