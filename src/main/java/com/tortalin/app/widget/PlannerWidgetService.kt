/*
 * Hands each Planner widget list a factory built from the board and column extras that
 * PlannerWidgetProvider placed on the adapter intent, defaulting missing ids to empty.
 */
package com.tortalin.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

class PlannerWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val boardId = intent.getStringExtra("board_id") ?: ""
        val columnId = intent.getStringExtra("column_id") ?: ""
        return PlannerRemoteViewsFactory(applicationContext, boardId, columnId)
    }
}
