/*
 * Runs one Robolectric test from a steps file: run reads each non-blank line as a JSON object, and
 * step sends it either to the bridge, when it names a plug-in, or to a HomeScreen action for one
 * widget kind. State carries across steps. placed maps each kind to its latest widget id, so later
 * taps, broadcasts and removals can find it. app holds the current MainActivity controller, which
 * open replaces whenever a tap or broadcast starts an activity. crashLogSeen keeps the crash-log
 * output to new entries. After every step, each placed widget is printed as text.
 */
package com.tortalin.app

import android.content.Intent
import android.widget.TextView
import com.tortalin.app.widget.PlannerWidgetConfigActivity
import com.tortalin.app.widget.PlannerWidgetProvider
import com.tortalin.app.widget.RecentNotesWidgetConfigActivity
import com.tortalin.app.widget.RecentNotesWidgetProvider
import com.tortalin.app.widget.TodoWidgetConfigActivity
import com.tortalin.app.widget.TodoWidgetProvider
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The README's example, run under Robolectric: starts MainActivity as the launcher does, then runs
 * the steps of the JSON-lines file named by -Dsteps, the web layer's calls and the launcher's
 * actions, and prints what each placed widget shows after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * Maps a step's "widget" value to its provider and configuration screen; a kind not listed
     * here makes getValue throw.
     */
    private val kinds = mapOf(
        "tasks" to (TodoWidgetProvider::class.java to TodoWidgetConfigActivity::class.java),
        "notes" to (RecentNotesWidgetProvider::class.java to RecentNotesWidgetConfigActivity::class.java),
        "planner" to (PlannerWidgetProvider::class.java to PlannerWidgetConfigActivity::class.java),
    )
    /**
     * Maps each kind to the widget id of its latest placement. The linked map prints widgets in
     * the order their kinds were first placed, and placing a kind again replaces its id but keeps
     * its position.
     */
    private val placed = linkedMapOf<String, Int>()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var home: HomeScreen
    /**
     * Counts the Crashlytics log entries already printed, so each step prints only the ones it
     * added: with 3 entries before and 5 after, drop(3) prints two and this becomes 5.
     */
    private var crashLogSeen = 0

    @Test
    fun run() {
        // The first MainActivity is started before HomeScreen is made, because HomeScreen needs
        // its context.
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        home = HomeScreen(app.get())
        // Blank lines are skipped; without -Dsteps the path is null and creating the File throws.
        for (line in File(System.getProperty("steps")).readLines().filter { it.isNotBlank() }) {
            println("\n> $line")
            step(JSONObject(line))
            ShadowLog.getLogsForTag("Crashlytics").drop(crashLogSeen).forEach { println("crash reporter: ${it.msg}") }
            crashLogSeen = ShadowLog.getLogsForTag("Crashlytics").size
            for ((kind, widgetId) in placed) println("[$kind widget $widgetId] " + home.show(widgetId).joinToString("\n    "))
        }
    }

    /**
     * A line with "plugin" is a bridge call and also needs "method". Any other line needs
     * "widget", and its "launcher" value picks the action; a missing value falls to the broadcast
     * branch.
     */
    private fun step(step: JSONObject) {
        if (step.has("plugin")) {
            // Missing options are sent as an empty object; the printed result is null when the
            // method did not resolve.
            val result = app.get().bridge.call(step.getString("plugin"), step.getString("method"), step.optJSONObject("options") ?: JSONObject())
            println("resolved: $result")
            return
        }
        val kind = step.getString("widget")
        when (step.optString("launcher")) {
            "place" -> {
                val (widgetId, screen) = home.place(kinds.getValue(kind).first, kinds.getValue(kind).second)
                placed[kind] = widgetId
                // The rows are printed before each choice because a choice can change them, as
                // when picking a planner board swaps the rows for that board's columns.
                val choices = step.optJSONArray("choose")
                for (i in 0 until (choices?.length() ?: 0)) {
                    println("configuration: ${screen.findViewById<TextView>(R.id.config_title).text}, ${screen.findViewById<TextView>(R.id.config_subtitle).text}\n    " + home.options(screen).joinToString("\n    "))
                    println("choose \"${choices!!.getString(i)}\"")
                    home.choose(screen, choices.getString(i))
                }
                // Any result other than RESULT_OK prints as cancelled; the widget id stays in
                // placed either way.
                val result = if (shadowOf(screen).resultCode == android.app.Activity.RESULT_OK) "placed" else "cancelled"
                println("configuration closed: ${screen.isFinishing}, $result")
            }
            "tap" -> {
                val widgetId = placed.getValue(kind)
                // A tap with "header" true taps the header; otherwise "row" gives the list
                // position to tap.
                launched(if (step.optBoolean("header")) home.tapHeader(widgetId) else home.tapRow(widgetId, step.getInt("row")))
            }
            "remove" -> home.remove(placed.remove(kind)!!)
            else -> {
                // A broadcast to the widget's provider, such as OPEN_NOTES with a noteId.
                val intent = Intent(step.getString("broadcast"))
                // Each extra is read with getString and put on the intent as a String extra.
                step.optJSONObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
                launched(home.broadcast(placed.getValue(kind), intent))
            }
        }
    }

    /**
     * When a tap or broadcast started an activity, MainActivity is reopened with that intent, as
     * the system would do.
     */
    private fun launched(started: Intent?) {
        println("started: $started")
        if (started != null) open(started)
    }

    /** Starts MainActivity with the intent as Android would, finishing the one before, and listens as the web layer. */
    private fun open(intent: Intent) {
        // The previous activity is taken down first, so only one MainActivity is live at a time.
        if (::app.isInitialized) app.pause().stop().destroy()
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The listener is added after setup. The bridge hands a new listener any events it
        // retained, so a deep link carried by the opening intent is still printed.
        app.get().bridge.addListener("PlannerWidget", "widgetDeepLink") { println("widgetDeepLink event: $it") }
    }
}
