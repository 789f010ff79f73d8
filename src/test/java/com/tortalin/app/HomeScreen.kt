package com.tortalin.app

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import com.tortalin.app.widget.WidgetConfigActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The launcher's part under Robolectric, for the example and the tests: it places a widget under a
 * new id and opens its configuration screen with that id, reads what the widget shows, sends the
 * widget's own PendingIntents when it is tapped, and deletes it.
 */
class HomeScreen(private val context: Context) {
    private val manager = AppWidgetManager.getInstance(context)
    private val shadowManager = shadowOf(manager)
    private val providers = mutableMapOf<Int, ComponentName>()
    private var nextWidgetId = 1

    init {
        // Each update is applied to a fresh view, so the list gets its adapter from the widget's
        // own RemoteViewsService, as a launcher's host view does.
        shadowManager.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /** Binds a new widget id to the provider and opens the configuration screen with that id. */
    fun <T : WidgetConfigActivity> place(provider: Class<out AppWidgetProvider>, configure: Class<T>): Pair<Int, T> {
        val widgetId = nextWidgetId++
        val component = ComponentName(context, provider)
        providers[widgetId] = component
        shadowManager.bindAppWidgetId(widgetId, component)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return widgetId to Robolectric.buildActivity(configure, intent).setup().get()
    }

    /** The configuration screen's rows, each as "id: texts". */
    fun options(screen: Activity): List<String> {
        val list = screen.findViewById<ListView>(R.id.config_list)
        return (0 until list.adapter.count).map { position ->
            val option = list.adapter.getItem(position) as WidgetConfigActivity.ConfigOption
            "\"${option.id}\": " + parts(list.adapter.getView(position, null, list)).joinToString(" ")
        }
    }

    fun choose(screen: Activity, optionId: String) {
        val list = screen.findViewById<ListView>(R.id.config_list)
        val position = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as WidgetConfigActivity.ConfigOption).id == optionId
        }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** The header's texts, then one line a list row, or the empty view's text. */
    fun show(widgetId: Int): List<String> {
        val view = shadowManager.getViewFor(widgetId)
        val list = list(widgetId)
        val header = parts(view.findViewById(R.id.widget_header)).joinToString(" · ")
        val rows = (0 until (list.adapter?.count ?: 0)).map { parts(list.adapter.getView(it, null, list)).joinToString(" ") }
        return listOf(header) + rows.ifEmpty { parts(view.findViewById(R.id.empty_view)) }
    }

    /** Taps the header; returns the activity intent that the tap started, if any. */
    fun tapHeader(widgetId: Int): Intent? {
        shadowManager.getViewFor(widgetId).findViewById<View>(R.id.widget_header).performClick()
        return started()
    }

    /** Sends the list's template PendingIntent with the row's fill-in intent, as the launcher does. */
    fun tapRow(widgetId: Int, row: Int): Intent? {
        val list = list(widgetId)
        val rowViews = list.adapter.getItem(row) as RemoteViews
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        val rowView = rowViews.apply(context, list)
        val response = rowView.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse
        (list.tag as PendingIntent).send(context, 0, response.getLaunchOptions(rowView).first)
        return started()
    }

    /** Deletes the widget: its provider gets the deleted broadcast. */
    fun remove(widgetId: Int) {
        broadcast(widgetId, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        providers.remove(widgetId)
    }

    /** Sends the intent to the widget's provider; returns the activity intent that it started, if any. */
    fun broadcast(widgetId: Int, intent: Intent): Intent? {
        context.sendBroadcast(intent.setComponent(providers.getValue(widgetId)))
        return started()
    }

    private fun list(widgetId: Int): ListView =
        listOf(R.id.todo_list_view, R.id.notes_list_view, R.id.planner_card_list)
            .firstNotNullOf { shadowManager.getViewFor(widgetId).findViewById<ListView>(it) }

    private fun started(): Intent? {
        ShadowLooper.idleMainLooper()
        return shadowOf(context.applicationContext as android.app.Application).nextStartedActivity
    }

    /**
     * What a person sees in a view, in order: texts (struck-through ones as ~text~), a checkbox as
     * [x] or [ ], a colour dot as its colour.
     */
    private fun parts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { parts(view.getChildAt(it)) }
        view is TextView && view.text.isEmpty() -> emptyList()
        view is TextView -> listOf(if (view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0) "~${view.text}~" else view.text.toString())
        view is ImageView && view.colorFilter is PorterDuffColorFilter ->
            listOf("●#%06X".format((view.colorFilter as PorterDuffColorFilter).color and 0xFFFFFF))
        view is ImageView -> listOf(if (shadowOf(view.drawable).createdFromResId == R.drawable.ic_checkbox_checked) "[x]" else "[ ]")
        else -> emptyList()
    }
}
