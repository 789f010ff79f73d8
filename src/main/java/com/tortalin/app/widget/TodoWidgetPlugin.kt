package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tortalin.app.R
import org.json.JSONArray

/**
 * Capacitor plugin for todo widget data communication.
 */
@CapacitorPlugin(name = "TodoWidget")
class TodoWidgetPlugin : Plugin() {

    /**
     * Retrieve pending todo toggle IDs from the widget (for two-way sync).
     */
    @PluginMethod
    fun getPendingToggles(call: PluginCall) {
        // Same preferences file the widget provider writes toggles into; the name must match there
        // or pending toggles are never seen.
        val prefs = bridge.context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
        val pending = prefs.getString("pending_toggles", "") ?: ""

        // Clear after reading
        prefs.edit().remove("pending_toggles").apply()

        val ret = JSObject()
        ret.put("todoIds", pending)
        call.resolve(ret)
    }

    /**
     * Called from JavaScript to sync ALL todos data to widget SharedPreferences.
     * Accepts the complete todos array and todo lists array.
     */
    @PluginMethod
    fun updateTodos(call: PluginCall) {
        // A missing array is stored as "[]", so the widget renders an empty list rather than
        // keeping stale data.
        val todosJson = call.getArray("todos") ?: JSONArray()
        val todoListsJson = call.getArray("todoLists") ?: JSONArray()

        val context = bridge.context
        val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
        // Both keys are replaced wholesale; the widget keeps no per-item merge, so the caller must
        // always send the complete arrays.
        prefs.edit()
            .putString("todos_json", todosJson.toString())
            .putString("todo_lists_json", todoListsJson.toString())
            .apply()

        // Trigger widget refresh
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, TodoWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            // Notifying the list view makes the factory reload rows; updateAllWidgets then
            // rebuilds the header and task count.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.todo_list_view)
            TodoWidgetProvider.updateAllWidgets(context, appWidgetManager, widgetIds)
        }

        // Resolves before the asynchronous apply() has necessarily reached disk; readers in this
        // process still see the new values.
        call.resolve()
    }

    /**
     * Remove todos + todo lists data from the widget's SharedPreferences and trigger a refresh.
     */
    @PluginMethod
    fun clearTodos(call: PluginCall) {
        val context = bridge.context
        val prefs = context.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("todos_json")
            .remove("todo_lists_json")
            .apply()

        // Trigger widget refresh
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, TodoWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            // After removal, readers fall back to "[]", so widgets show their empty view and "0
            // tasks".
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.todo_list_view)
            TodoWidgetProvider.updateAllWidgets(context, appWidgetManager, widgetIds)
        }

        call.resolve()
    }
}
