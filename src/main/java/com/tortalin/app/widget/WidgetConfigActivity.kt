package com.tortalin.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.tortalin.app.R
import org.json.JSONArray

abstract class WidgetConfigActivity : Activity() {
    protected var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    abstract fun configTitle(): String
    abstract fun configSubtitle(): String
    abstract fun widgetTypeKey(): String
    abstract fun loadOptions(context: Context): List<ConfigOption>
    /**
     * Returning false keeps the screen open and saves nothing.
     */
    abstract fun onOptionSelected(context: Context, appWidgetId: Int, option: ConfigOption): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that any exit before a successful pick reports cancel, and the host does
        // not keep the new widget.
        setResult(RESULT_CANCELED)
        // A missing intent, missing extras or a missing key all yield INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_widget_config)

        val titleView = findViewById<TextView>(R.id.config_title)
        val subtitleView = findViewById<TextView>(R.id.config_subtitle)
        val listView = findViewById<ListView>(R.id.config_list)

        titleView.text = configTitle()
        subtitleView.text = configSubtitle()

        val options = loadOptions(this)
        listView.adapter = ConfigAdapter(this, options)
        // position indexes the same options list that the adapter shows, so the tapped row and the
        // chosen option match.
        listView.setOnItemClickListener { _, _, position, _ ->
            val option = options[position]
            val ok = onOptionSelected(this, appWidgetId, option)
            if (ok) {
                // Saved before finishing; subclasses that redraw in onOptionSelected save first
                // themselves, so that the redraw reads the new selection.
                saveSelection(option.id)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                setResult(RESULT_OK, resultValue)
                finish()
            }
        }
    }

    protected fun saveSelection(optionId: String) {
        val prefs = getSharedPreferences("widget_config", Context.MODE_PRIVATE)
        prefs.edit().putString("${widgetTypeKey()}_$appWidgetId", optionId).apply()
    }

    data class ConfigOption(
        val id: String,
        val label: String,
        val icon: String,
        val count: String,
    )

    private class ConfigAdapter(
        private val context: Context,
        private val options: List<ConfigOption>,
    ) : BaseAdapter() {
        override fun getCount(): Int = options.size
        override fun getItem(position: Int): Any = options[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so all three text fields are set on every call to replace
            // the previous option's values.
            val view = convertView ?: View.inflate(context, R.layout.widget_config_item, null)
            val option = options[position]
            view.findViewById<TextView>(R.id.config_item_icon).text = option.icon
            view.findViewById<TextView>(R.id.config_item_label).text = option.label
            view.findViewById<TextView>(R.id.config_item_count).text = option.count
            return view
        }
    }

    companion object {
        fun getSelection(context: Context, widgetTypeKey: String, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences("widget_config", Context.MODE_PRIVATE)
            // Returns "" when nothing was saved for this widget.
            return prefs.getString("${widgetTypeKey}_$appWidgetId", "") ?: ""
        }

        fun clearSelection(context: Context, widgetTypeKey: String, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("widget_config", Context.MODE_PRIVATE)
            prefs.edit().remove("${widgetTypeKey}_$appWidgetId").apply()
        }

        fun readJsonArray(context: Context, prefsName: String, key: String): JSONArray {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val json = prefs.getString(key, "[]") ?: "[]"
            // A missing key or unparsable JSON both give an empty array instead of an exception.
            return try { JSONArray(json) } catch (e: Exception) { JSONArray() }
        }
    }
}
