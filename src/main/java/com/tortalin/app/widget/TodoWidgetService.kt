package com.tortalin.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * TodoWidgetService — Bridges the AppWidget ListView to our TodoRemoteViewsFactory.
 */
class TodoWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val filterListId = intent.getStringExtra("filter_list_id") ?: ""
        return TodoRemoteViewsFactory(applicationContext, filterListId)
    }
}
