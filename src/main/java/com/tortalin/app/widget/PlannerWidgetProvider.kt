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

class PlannerWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "PlannerWidget"
        /**
         * Header taps broadcast this action to this provider; onReceive turns it into an activity
         * launch.
         */
        const val ACTION_OPEN_PLANNER = "com.tortalin.app.OPEN_PLANNER"

        fun updateAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
            val views = RemoteViews(context.packageName, R.layout.widget_planner)

            // Parse per-widget selection: "boardId:columnId" or "" for all
            val selection = WidgetConfigActivity.getSelection(context, "planner", appWidgetId)
            // "b1:c2" gives board b1 and column c2, while "b1" gives an empty column. An empty
            // selection splits to [""], so both ids are empty and the widget shows all columns of
            // the fallback board.
            val parts = selection.split(":")
            val boardId = parts.getOrElse(0) { "" }
            val columnId = parts.getOrElse(1) { "" }

            // Tap header to open planner
            val headerIntent = Intent(context, PlannerWidgetProvider::class.java).apply {
                action = ACTION_OPEN_PLANNER
            }
            // Using the widget id as the request code gives each widget its own pending intent, so
            // FLAG_UPDATE_CURRENT does not overwrite another widget's.
            val headerPending = PendingIntent.getBroadcast(
                context, appWidgetId, headerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_header, headerPending)

            // Set up the card list adapter
            val serviceIntent = Intent(context, PlannerWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("board_id", boardId)
                putExtra("column_id", columnId)
                // Intent.filterEquals ignores extras, so encoding the whole intent into its data
                // URI makes each widget's adapter intent distinct and stops two widgets sharing
                // one factory with the wrong board or column.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.planner_card_list, serviceIntent)
            views.setEmptyView(R.id.planner_card_list, R.id.empty_view)

            // Card tap: open the app
            val cardClickIntent = Intent(Intent.ACTION_VIEW).apply {
                setClass(context, MainActivity::class.java)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The template must be mutable so that each item's fill-in intent can merge its data
            // into it.
            val cardClickPending = PendingIntent.getActivity(
                context, appWidgetId + 1000, cardClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setPendingIntentTemplate(R.id.planner_card_list, cardClickPending)

            // Read display data for the selected board/column
            val prefs = context.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE)
            // A selected board uses only its own key; if that board was never pushed, the name
            // falls back to Planner rather than to the global board name.
            val boardName = if (boardId.isNotEmpty()) {
                prefs.getString("board_${boardId}_name", "Planner") ?: "Planner"
            } else {
                prefs.getString("board_name", "Planner") ?: "Planner"
            }

            // Calculate card count for the selected column or all columns
            var totalCards = 0
            var displayName = boardName
            val columnsJson = if (boardId.isNotEmpty()) {
                prefs.getString("board_${boardId}_columns", "[]") ?: "[]"
            } else {
                prefs.getString("columns_json", "[]") ?: "[]"
            }
            // For columns [{id:a,cardCount:3},{id:b,name:Done,cardCount:2}], an empty column id
            // sums to 5 under the board name. Column b shows Done and 2. An unknown column leaves
            // 0 and the board name.
            try {
                val columns = JSONArray(columnsJson)
                for (i in 0 until columns.length()) {
                    val col = columns.getJSONObject(i)
                    val colId = col.optString("id", "")
                    val count = col.optInt("cardCount", 0)
                    if (columnId.isNotEmpty()) {
                        if (colId == columnId) {
                            displayName = col.optString("name", "Column")
                            totalCards = count
                            break
                        }
                    } else {
                        totalCards += count
                    }
                }
            } catch (e: Exception) {
                // Bad JSON only logs; the header still shows whatever name and count were reached
                // before the failure.
                Log.e(TAG, "Error reading planner columns", e)
            }

            views.setTextViewText(R.id.widget_board_name, displayName)
            // Only exactly one card uses the singular, so 0 prints as "0 cards".
            views.setTextViewText(R.id.widget_subtitle,
                if (totalCards == 1) "1 card" else "$totalCards cards")

            appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating planner widget $appWidgetId", e)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // Removes the saved board:column choice so a reused widget id does not inherit it.
            WidgetConfigActivity.clearSelection(context, "planner", id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super keeps the standard update and delete broadcasts routed to onUpdate and onDeleted;
        // only the custom header action is handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_OPEN_PLANNER) {
            // Header tap — open app to planner
            val appIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // This link is what PlannerWidgetPlugin later reads from the activity intent and
                // forwards to JS.
                data = Uri.parse("tortalin://planner")
            }
            context.startActivity(appIntent)
        }
    }
}
