/*
 * Builds the choices for configuring a Recent Notes widget from the note_widget_data preferences.
 * The choices are an All Notes entry plus one entry per cached folder. Picking one redraws that
 * single widget.
 */
package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context

class RecentNotesWidgetConfigActivity : WidgetConfigActivity() {

    override fun widgetTypeKey() = "notes"
    override fun configTitle() = "Recent Notes Widget"
    override fun configSubtitle() = "Choose which folder to display"

    override fun loadOptions(context: Context): List<ConfigOption> {
        val options = mutableListOf<ConfigOption>()

        val notesJson = readJsonArray(context, "note_widget_data", "notes_json")
        val notesCount = notesJson.length()
        // The empty id matches the empty filter in RecentNotesRemoteViewsFactory, which shows
        // notes from every folder.
        options.add(ConfigOption("", "All Notes", "\uD83D\uDCDD", "$notesCount notes"))

        val foldersJson = readJsonArray(context, "note_widget_data", "folders_json")
        for (i in 0 until foldersJson.length()) {
            val folder = foldersJson.getJSONObject(i)
            val folderId = folder.optString("id", "")
            val folderName = folder.optString("name", "Untitled")
            val folderIcon = folder.optString("icon", "\uD83D\uDCC1")
            val folderNoteCount = folder.optInt("noteCount", 0)
            options.add(ConfigOption(folderId, folderName, folderIcon, "$folderNoteCount notes"))
        }

        // Only All Notes is present, meaning no folders are cached, so a __hint__ entry tells the
        // user to create folders in the app.
        if (options.size == 1) {
            options.add(ConfigOption("__hint__", "Open the app to create folders", "\uD83D\uDCA1", ""))
        }

        return options
    }

    override fun onOptionSelected(context: Context, appWidgetId: Int, option: ConfigOption): Boolean {
        // Saved first so that this redraw reads the new choice.
        saveSelection(option.id)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Only the configured widget id is redrawn.
        RecentNotesWidgetProvider.updateAllWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
        return true
    }
}
