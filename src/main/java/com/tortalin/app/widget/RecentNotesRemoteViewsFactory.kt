package com.tortalin.app.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.tortalin.app.R
import org.json.JSONArray

class RecentNotesRemoteViewsFactory(
    private val context: Context,
    private val filterFolderId: String
) : RemoteViewsService.RemoteViewsFactory {

    data class NoteData(
        val id: String,
        val title: String,
        val updatedAt: String,
        val timeAgo: String
    )

    private var notes: List<NoteData> = emptyList()

    override fun onCreate() {
        loadNotes()
    }

    override fun onDataSetChanged() {
        loadNotes()
    }

    override fun onDestroy() {
        notes = emptyList()
    }

    /**
     * The count always equals the size of the last successful load, which is at most five.
     */
    override fun getCount(): Int = notes.size

    override fun getViewAt(position: Int): RemoteViews {
        // If the list shrinks between getCount and this call, an empty row is returned instead of
        // throwing.
        if (position >= notes.size) {
            return RemoteViews(context.packageName, R.layout.widget_note_item)
        }

        val note = notes[position]
        val views = RemoteViews(context.packageName, R.layout.widget_note_item)

        views.setTextViewText(R.id.note_title, note.title.ifEmpty { "Untitled" })
        views.setTextViewText(R.id.note_timestamp, note.timeAgo)

        // Fill-in intent for opening this note
        val fillIn = Intent().apply {
            // Only the data URI is set here; it is merged into the list's pending-intent template
            // when the row is tapped.
            data = Uri.parse("tortalin://notes/${note.id}")
        }
        views.setOnClickFillInIntent(R.id.note_item_root, fillIn)

        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Ids are row positions, so they shift whenever the list reloads and cannot be declared
     * stable.
     */
    override fun hasStableIds(): Boolean = false

    private fun loadNotes() {
        val prefs = context.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE)
        val json = prefs.getString("notes_json", "[]") ?: "[]"
        try {
            val array = JSONArray(json)
            val parsed = mutableListOf<NoteData>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val folderId = obj.optString("folderId", "")

                // If filter is set, only include notes from that folder
                // If filter is empty (All Notes), include all notes
                if (filterFolderId.isNotEmpty() && folderId != filterFolderId) continue

                parsed.add(NoteData(
                    id = obj.optString("id", ""),
                    title = obj.optString("title", "Untitled"),
                    updatedAt = obj.optString("updatedAt", ""),
                    timeAgo = obj.optString("timeAgo", "")
                ))
            }

            // The filter runs before the cap, so a folder view shows the first five matching notes
            // in stored order, not the first five notes overall.
            notes = parsed.take(5)
        } catch (e: Exception) {
            // A malformed array empties the list rather than keeping stale rows.
            notes = emptyList()
        }
    }
}
