package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context

class TodoWidgetConfigActivity : WidgetConfigActivity() {

    override fun widgetTypeKey(): String = "todo"
    override fun configTitle(): String = "Tasks Widget"
    override fun configSubtitle(): String = "Choose which task list to display"

    override fun loadOptions(context: Context): List<ConfigOption> {
        val options = mutableListOf<ConfigOption>()

        val allData = readJsonArray(context, "todo_widget_data", "todos_json")
        // Counts uncompleted tasks across all lists for the All Tasks label.
        var activeCount = 0
        for (i in 0 until allData.length()) {
            if (!allData.getJSONObject(i).optBoolean("completed", false)) activeCount++
        }
        options.add(
            ConfigOption("", "All Tasks", "\uD83D\uDCCB", "$activeCount active")
        )

        val todoLists = readJsonArray(context, "todo_widget_data", "todo_lists_json")
        for (i in 0 until todoLists.length()) {
            val obj = todoLists.getJSONObject(i)
            options.add(
                ConfigOption(
                    id = obj.optString("id", ""),
                    label = obj.optString("name", "Untitled"),
                    icon = obj.optString("icon", "\u2705"),
                    count = "${obj.optInt("todoCount", 0)} items"
                )
            )
        }

        // When only All Tasks exists, a hint option with id "__hint__" is added.
        if (options.size == 1) {
            options.add(ConfigOption("__hint__", "Open the app to create todo lists", "\uD83D\uDCA1", ""))
        }

        return options
    }

    /**
     * Refreshes only the configured widget id, then always reports success.
     */
    override fun onOptionSelected(context: Context, appWidgetId: Int, option: ConfigOption): Boolean {
        // Saved first so that this redraw reads the new choice.
        saveSelection(option.id)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        TodoWidgetProvider.updateAllWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
        return true
    }
}
