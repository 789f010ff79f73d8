/*
 * Lets the web layer push note and folder data to the home-screen notes widget. The arrays are
 * stored as JSON strings in the note_widget_data preferences, where RecentNotesWidgetProvider and
 * its list views can read them. After each write or clear, every placed widget of that provider is
 * told its list data changed and is redrawn. Both methods resolve with no data.
 */
package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tortalin.app.R
import org.json.JSONArray

@CapacitorPlugin(name = "NoteWidget")
class NoteWidgetPlugin : Plugin() {

    @PluginMethod
    fun updateNotes(call: PluginCall) {
        // A missing array is stored as "[]", so after an update both keys always hold valid JSON.
        val notesJson = call.getArray("notes") ?: JSONArray()
        val foldersJson = call.getArray("folders") ?: JSONArray()

        val context = bridge.context
        val prefs = context.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new values, so the refresh below sees them in this process.
        prefs.edit()
            .putString("notes_json", notesJson.toString())
            .putString("folders_json", foldersJson.toString())
            .apply()

        // Notify widget to refresh
        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, RecentNotesWidgetProvider::class.java)
        val widgetIds = widgetManager.getAppWidgetIds(widgetComponent)
        // With no widgets placed there is nothing to refresh.
        if (widgetIds.isNotEmpty()) {
            widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.notes_list_view)
            RecentNotesWidgetProvider.updateAllWidgets(context, widgetManager, widgetIds)
        }

        call.resolve()
    }

    @PluginMethod
    fun clearNotes(call: PluginCall) {
        val context = bridge.context
        val prefs = context.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE)
        // The keys are removed rather than set to empty arrays, so readers get whatever default
        // they pass.
        prefs.edit()
            .remove("notes_json")
            .remove("folders_json")
            .apply()

        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, RecentNotesWidgetProvider::class.java)
        val widgetIds = widgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.notes_list_view)
            RecentNotesWidgetProvider.updateAllWidgets(context, widgetManager, widgetIds)
        }

        call.resolve()
    }
}
