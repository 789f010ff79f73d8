/*
 * Supplies the rows of a planner widget's card list. It reads board columns from the
 * planner_widget_data preferences, keeps the cards of the configured column (or of all columns) in
 * memory and builds one RemoteViews per card. The host calls onCreate and onDataSetChanged to
 * reload the list, then getCount and getViewAt to draw it; onDestroy drops the cache.
 */
package com.tortalin.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.tortalin.app.R
import org.json.JSONArray

class PlannerRemoteViewsFactory(
    private val context: Context,
    private val boardId: String,
    private val columnId: String
) : RemoteViewsService.RemoteViewsFactory {

    private var cards: List<CardData> = emptyList()

    data class CardData(val id: String, val title: String, val color: String?)

    override fun onCreate() {
        loadCards()
    }

    override fun onDataSetChanged() {
        loadCards()
    }

    override fun onDestroy() {
        cards = emptyList()
    }

    override fun getCount(): Int = cards.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position past the current list gets an empty row instead of an index error.
        if (position >= cards.size) {
            return RemoteViews(context.packageName, R.layout.widget_planner_card_item)
        }

        val card = cards[position]
        val views = RemoteViews(context.packageName, R.layout.widget_planner_card_item)
        views.setTextViewText(R.id.card_title, card.title.ifEmpty { "Untitled" })

        // A missing or unparsable color string falls back to the default dot color.
        val dotColor = try {
            if (card.color != null) Color.parseColor(card.color) else 0xFF6B9FFF.toInt()
        } catch (_: Exception) {
            0xFF6B9FFF.toInt()
        }
        views.setInt(R.id.card_color_dot, "setColorFilter", dotColor)

        val fillInIntent = Intent().apply {
            data = Uri.parse("tortalin://planner/card/${card.id}")
        }
        views.setOnClickFillInIntent(R.id.card_item_root, fillInIntent)

        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Ids are positions, so they change whenever cards are added or removed.
     */
    override fun hasStableIds(): Boolean = false

    private fun loadCards() {
        val prefs = context.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE)
        // An empty boardId reads the columns_json key; otherwise the board's own key is used, e.g.
        // board_b1_columns.
        val columnsJson = if (boardId.isNotEmpty()) {
            prefs.getString("board_${boardId}_columns", "[]") ?: "[]"
        } else {
            prefs.getString("columns_json", "[]") ?: "[]"
        }

        val result = mutableListOf<CardData>()
        val columnsArray: JSONArray
        try {
            columnsArray = JSONArray(columnsJson)
        } catch (_: Exception) {
            cards = emptyList()
            return
        }

        try {
            for (i in 0 until columnsArray.length()) {
                val col = columnsArray.getJSONObject(i)
                val colId = col.optString("id", "")
                // An empty columnId keeps cards from every column, in column order.
                if (columnId.isNotEmpty() && colId != columnId) continue

                val cardsArray = col.optJSONArray("cards") ?: continue
                for (j in 0 until cardsArray.length()) {
                    val card = cardsArray.getJSONObject(j)
                    result.add(CardData(
                        id = card.optString("id", ""),
                        title = card.optString("title", ""),
                        color = card.optString("color", null)
                    ))
                }
            }
            // Only the first 15 cards are kept, counted across all matching columns.
            cards = result.take(15)
        } catch (_: Exception) {
            cards = emptyList()
        }
    }
}
