/*
 * Configures one planner widget in two steps. loadOptions builds the board choices from
 * planner_widget_data, and picking a board swaps the same list to that board's columns. Picking a
 * column saves "boardId" or "boardId:columnId" under planner_<widgetId> in widget_config and
 * redraws just that widget. It then returns RESULT_OK with the widget id, as the widget
 * configuration protocol requires.
 */
package com.tortalin.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.tortalin.app.R
import org.json.JSONArray

class PlannerWidgetConfigActivity : WidgetConfigActivity() {

    override fun widgetTypeKey() = "planner"
    override fun configTitle() = "Planner Widget"
    override fun configSubtitle() = "Choose a board to display"

    override fun loadOptions(context: Context): List<ConfigOption> {
        val options = mutableListOf<ConfigOption>()
        // Boards come from the boards_json key; each entry gives its id, name, icon and a summary
        // such as "3 cols · 12 cards".
        val boards = readJsonArray(context, "planner_widget_data", "boards_json")
        for (i in 0 until boards.length()) {
            val board = boards.getJSONObject(i)
            val id = board.optString("id", "")
            val name = board.optString("name", "Untitled")
            val icon = board.optString("icon", "\uD83D\uDCCA")
            val columnCount = board.optInt("columnCount", 0)
            val cardCount = board.optInt("cardCount", 0)
            val info = "$columnCount cols · $cardCount cards"
            options.add(ConfigOption(id, name, icon, info))
        }
        // With no boards, a single placeholder row with id __hint__ is listed; choosing it is
        // ignored below.
        if (options.isEmpty()) {
            options.add(ConfigOption("__hint__", "Open the app to create a board", "\uD83D\uDCA1", ""))
        }
        return options
    }

    override fun onOptionSelected(context: Context, appWidgetId: Int, option: ConfigOption): Boolean {
        // The placeholder row does nothing when chosen.
        if (option.id == "__hint__") return false

        val boardId = option.id
        val titleView = findViewById<TextView>(R.id.config_title)
        val subtitleView = findViewById<TextView>(R.id.config_subtitle)
        val listView = findViewById<ListView>(R.id.config_list)

        titleView.text = option.label
        subtitleView.text = "Choose a column to show"

        val columns = loadColumns(context, boardId)
        // The new adapter replaces the board list in place, so the same screen now shows columns;
        // boardId is captured for the click handler below.
        listView.adapter = object : BaseAdapter() {
            override fun getCount() = columns.size
            override fun getItem(position: Int) = columns[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: View.inflate(context, R.layout.widget_config_item, null)
                val opt = columns[position]
                view.findViewById<TextView>(R.id.config_item_icon).text = opt.icon
                view.findViewById<TextView>(R.id.config_item_label).text = opt.label
                view.findViewById<TextView>(R.id.config_item_count).text = opt.count
                return view
            }
        }

        // This listener replaces any earlier one on the list, so later taps pick a column, not a
        // board.
        listView.setOnItemClickListener { _, _, position, _ ->
            val colOption = columns[position]
            // The All Columns row has an empty id and saves only the board id, e.g. "b1"; a column
            // saves "b1:c2".
            val configValue = if (colOption.id.isEmpty()) {
                boardId
            } else {
                "$boardId:${colOption.id}"
            }

            val prefs = getSharedPreferences("widget_config", Context.MODE_PRIVATE)
            prefs.edit().putString("planner_$appWidgetId", configValue).apply()

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The config is saved before this widget is redrawn.
            PlannerWidgetProvider.updateAllWidgets(context, appWidgetManager, intArrayOf(appWidgetId))

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }

        // Returns false here as well as for the placeholder; the activity finishes only from the
        // column click.
        return false
    }

    private fun loadColumns(context: Context, boardId: String): List<ConfigOption> {
        val options = mutableListOf<ConfigOption>()
        // An All Columns row with an empty id always comes first, so the list is never empty, even
        // with no stored columns.
        options.add(ConfigOption("", "All Columns", "\uD83D\uDCCB", ""))

        val prefs = context.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE)
        val json = prefs.getString("board_${boardId}_columns", "[]") ?: "[]"
        try {
            val cols = JSONArray(json)
            for (i in 0 until cols.length()) {
                val col = cols.getJSONObject(i)
                val id = col.optString("id", "")
                val name = col.optString("name", "Column")
                val cardCount = col.optInt("cardCount", 0)
                val info = "$cardCount cards"
                options.add(ConfigOption(id, name, "\u25B6", info))
            }
        } catch (_: Exception) {}

        return options
    }
}
