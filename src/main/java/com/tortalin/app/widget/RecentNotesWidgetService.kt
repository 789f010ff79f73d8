/*
 * Gives each widget's list a RecentNotesRemoteViewsFactory for that widget's folder filter, using
 * an empty filter when the extra is absent.
 */
package com.tortalin.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

class RecentNotesWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val filterFolderId = intent.getStringExtra("filter_folder_id") ?: ""
        return RecentNotesRemoteViewsFactory(applicationContext, filterFolderId)
    }
}
