/*
 * Builds and refreshes the recent-notes home screen widget. updateWidget fills one widget's
 * RemoteViews: a list backed by RecentNotesWidgetService with that widget's folder filter, a
 * header tap that opens MainActivity, a click template for list rows, and a subtitle counting
 * matching notes in the "note_widget_data" preferences. onUpdate sends the ids it receives through
 * updateAllWidgets. onDeleted removes each deleted widget's stored selection. onReceive handles
 * ACTION_OPEN_APP by launching MainActivity, adding a note deep link when a noteId extra is
 * present.
 */
package com.tortalin.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.tortalin.app.MainActivity
import com.tortalin.app.R
import org.json.JSONArray

class RecentNotesWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "RecentNotesWidget"
        const val ACTION_OPEN_APP = "com.tortalin.app.OPEN_NOTES"

        /**
         * Each id is refreshed on its own, and updateWidget catches its own exceptions, so one
         * failing widget does not stop the loop for the rest.
         */
        fun updateAllWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_recent_notes)

                // An empty result means no folder filter, and the count below then includes every
                // note.
                val filterFolderId = WidgetConfigActivity.getSelection(
                    context, "notes", appWidgetId
                )

                // The service reads filter_folder_id back with an empty default, so the list and
                // the subtitle count apply the same filter.
                val serviceIntent = Intent(context, RecentNotesWidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("filter_folder_id", filterFolderId)
                    // Unique data URI so each widget gets its own remote adapter
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(R.id.notes_list_view, serviceIntent)
                views.setEmptyView(R.id.notes_list_view, R.id.empty_view)

                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Using the widget id as the request code gives each widget its own PendingIntent
                // instead of one shared between them.
                val openAppPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_header, openAppPendingIntent)

                val template = Intent(Intent.ACTION_VIEW).apply {
                    setClass(context, MainActivity::class.java)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The template has to be mutable so each row's fill-in intent can be merged into
                // it on click. The offset of 1000 keeps its request code apart from this widget's
                // header intent.
                val templatePendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId + 1000,
                    template,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                views.setPendingIntentTemplate(R.id.notes_list_view, templatePendingIntent)

                val prefs = context.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE)
                // A missing key reads as "[]", which produces "0 notes".
                val jsonStr = prefs.getString("notes_json", "[]") ?: "[]"

                try {
                    val arr = JSONArray(jsonStr)
                    var count = 0
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val folderId = obj.optString("folderId", "")
                        // Example: with filter "f1" and notes whose folderIds are "f1", "f2" and
                        // missing, count is 1 and the subtitle shows "1 note".
                        if (filterFolderId.isEmpty() || folderId == filterFolderId) count++
                    }
                    views.setTextViewText(
                        R.id.widget_subtitle,
                        if (count == 1) "1 note" else "$count notes"
                    )
                } catch (e: Exception) {
                    views.setTextViewText(R.id.widget_subtitle, "0 notes")
                }

                // This is reached only if every step above succeeded. Otherwise the outer catch
                // logs the error and the widget keeps its previous views.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating recent notes widget $appWidgetId", e)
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

    /**
     * Clears the folder choice saved for each deleted widget id.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            WidgetConfigActivity.clearSelection(context, "notes", id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent)
        if (intent.action == ACTION_OPEN_APP) {
            val noteId = intent.getStringExtra("noteId")
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                if (noteId != null) {
                    setData(Uri.parse("tortalin://notes/$noteId"))
                }
            }
            context.startActivity(launchIntent)
        }
    }
}
