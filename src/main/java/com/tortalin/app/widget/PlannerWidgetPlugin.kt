package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tortalin.app.R
import org.json.JSONArray

@CapacitorPlugin(name = "PlannerWidget")
class PlannerWidgetPlugin : Plugin() {

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Check if app was opened via widget deep link.
        // Always clear the intent after reading to prevent replaying stale data.
        val intent = activity?.intent
        val url = intent?.data?.toString()
        if (intent?.action == Intent.ACTION_VIEW && url?.contains("tortalin://") == true) {
            // Clear the intent data so it doesn't replay on next resume
            intent.data = null
            intent.action = null
            val ret = JSObject()
            ret.put("url", url)
            // The true flag makes Capacitor retain the event until a JS listener consumes it, so a
            // link read before the web layer registers its listener is still delivered.
            notifyListeners("widgetDeepLink", ret, true)
        }
    }

    /**
     * Called by JS to check if app was launched from a widget deep link.
     */
    @PluginMethod
    fun getLastIntent(call: PluginCall) {
        val intent = activity?.intent
        val url = intent?.data?.toString()
        // Both branches resolve, so the JS promise always settles; it resolves with no data when
        // there is no pending widget link.
        if (intent?.action == Intent.ACTION_VIEW && url?.contains("tortalin://") == true) {
            val ret = JSObject()
            ret.put("url", url)
            call.resolve(ret)
            // Clear so we don't re-read
            intent.data = null
            intent.action = null
        } else {
            call.resolve()
        }
    }

    @PluginMethod
    fun updatePlanner(call: PluginCall) {
        // A missing boardId becomes empty, which skips the per-board keys below and updates only
        // the global fallback entries.
        val boardId = call.getString("boardId") ?: ""
        val boardName = call.getString("boardName") ?: "Planner"
        val columnsJson = call.getArray("columns") ?: JSONArray()
        val allBoardsJson = call.getArray("allBoards") ?: JSONArray()
        val context = bridge.context
        // These key names are the contract with PlannerWidgetProvider.updateWidget, which reads
        // the same store and keys.
        val prefs = context.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE)
        prefs.edit().apply {
            // Global data (fallback when a widget has no board selected)
            putString("board_name", boardName)
            putString("columns_json", columnsJson.toString())
            // Per-board data keyed by board ID
            if (boardId.isNotEmpty()) {
                putString("board_${boardId}_name", boardName)
                putString("board_${boardId}_columns", columnsJson.toString())
            }
            putString("boards_json", allBoardsJson.toString())
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the redraw below already reads the new values.
            apply()
        }
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, PlannerWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            // This prompts the card list's remote-views factories to reload their items; the
            // header text is then rebuilt separately by updateAllWidgets.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.planner_card_list)
            PlannerWidgetProvider.updateAllWidgets(context, appWidgetManager, widgetIds)
        }
        call.resolve()
    }

    @PluginMethod
    fun clearPlanner(call: PluginCall) {
        val context = bridge.context
        val prefs = context.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE)
        // Removes every global and per-board key, so widgets fall back to the Planner name and a
        // count of zero.
        prefs.edit().clear().apply()
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, PlannerWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            PlannerWidgetProvider.updateAllWidgets(context, appWidgetManager, widgetIds)
        }
        call.resolve()
    }
}
