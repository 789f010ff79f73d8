/*
 * Checks each plug-in method by calling it by name through the bridge and asserting on three
 * things: what it resolves with, what it writes to SharedPreferences, and what it logs under the
 * Crashlytics tag. Where a method should redraw a widget, the test first places one with
 * HomeScreen and picks a configuration row, then reads the widget back as text. AppTest starts a
 * fresh MainActivity and HomeScreen for every test, so widget ids begin at 1 and the fixed id 1
 * means the first widget placed in that test.
 */
package com.tortalin.app

import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.tortalin.app.widget.PlannerWidgetConfigActivity
import com.tortalin.app.widget.PlannerWidgetProvider
import com.tortalin.app.widget.RecentNotesWidgetConfigActivity
import com.tortalin.app.widget.RecentNotesWidgetProvider
import com.tortalin.app.widget.TodoWidgetConfigActivity
import com.tortalin.app.widget.TodoWidgetProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The web layer's calls, made by plug-in and method name through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest : AppTest() {
    /**
     * Returns the messages logged under the Crashlytics tag, in the order they were logged.
     */
    private fun crashLog() = ShadowLog.getLogsForTag("Crashlytics").map { it.msg }

    /**
     * Opens the same preference files the plug-ins write, so stored keys can be checked directly.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun appStartLoadsEachPluginByName() {
        // call returns non-null only when the method resolved, so each assertion shows the plug-in
        // is registered under that name; an unknown name makes the bridge throw.
        assertNotNull(call("CrashReporter", "log"))
        assertNotNull(call("NoteWidget", "clearNotes"))
        assertEquals("", call("TodoWidget", "getPendingToggles")!!.getString("todoIds"))
        assertNotNull(call("PlannerWidget", "getLastIntent"))
    }

    @Test
    fun recordErrorLogsAndRecordsTheJavaScriptStack() {
        // The stack has a blank line between its frames; the logged "Stack:" line is expected to
        // keep it as given.
        assertNotNull(call("CrashReporter", "recordError", """{"message":"boom","stack":"at draw (app.js:3:1)\n\n  at main (app.js:1:1)"}"""))
        val log = crashLog()
        assertTrue(log.contains("JS Error: boom"))
        assertTrue(log.contains("Stack: at draw (app.js:3:1)\n\n  at main (app.js:1:1)"))
        val report = log.single { it.startsWith("Recorded report:") }
        assertTrue(report, report.startsWith("Recorded report: com.tortalin.app.JavaScriptException: boom\n" +
            "  at JavaScript.draw (app.js:3:1)(app.js:0)\n  at JavaScript.main (app.js:1:1)(app.js:0)\n"))
        // A non-fatal error is recorded but not sent.
        assertTrue(log.none { it.startsWith("Sent report:") })
    }

    @Test
    fun recordErrorWithoutMessageOrStackIsUnknownAndFatalSendsQueuedReports() {
        call("CrashReporter", "recordError", """{"fatal":true}""")
        val log = crashLog()
        assertTrue(log.contains("JS Error: Unknown JS error"))
        // With no stack given, no "Stack:" line is logged at all.
        assertTrue(log.none { it.startsWith("Stack:") })
        val sent = log.filter { it.startsWith("Sent report:") }
        // The report for this error is the last one sent, and its user line comes straight after
        // the exception line.
        assertTrue(sent.last().startsWith("Sent report: com.tortalin.app.JavaScriptException: Unknown JS error\n  user:"))
        // The log is cleared so the next check sees only what the non-fatal call logs.
        ShadowLog.clear()
        call("CrashReporter", "recordError", """{"message":"later","fatal":false}""")
        assertTrue(crashLog().none { it.startsWith("Sent report:") })
    }

    @Test
    fun javaScriptStackKeepsAtMostTwentyNonBlankFrames() {
        // Builds 25 frames "  at f1 (app.js:1:1)" and so on, with blank lines between them.
        val stack = (1..25).joinToString("\n\n") { "  at f$it (app.js:$it:1)" }
        val frames = JavaScriptException("m", stack).stackTrace
        assertEquals(20, frames.size)
        // The first 20 frames are kept; the method name drops the indent and the leading "at ".
        assertEquals("f1 (app.js:1:1)", frames[0].methodName)
        // A stack of only whitespace gives no frames.
        assertEquals(0, JavaScriptException("m", " \n ").stackTrace.size)
    }

    @Test
    fun setUserIdWithoutUserIdSetsEmpty() {
        call("CrashReporter", "setUserId", """{"userId":"u-7"}""")
        call("CrashReporter", "recordError", """{"message":"a"}""")
        // The report carries the user id given last.
        assertTrue(crashLog().last().contains("\n  user: u-7\n"))
        // A call without userId still resolves, and the next report shows an empty user.
        assertNotNull(call("CrashReporter", "setUserId"))
        call("CrashReporter", "recordError", """{"message":"b"}""")
        assertTrue(crashLog().last().contains("\n  user: \n"))
    }

    @Test
    fun logWithoutMessageResolvesAndLogsNothing() {
        assertNotNull(call("CrashReporter", "log"))
        // A non-string message is treated like a missing one: the call resolves and nothing is
        // logged.
        assertNotNull(call("CrashReporter", "log", """{"message":42}"""))
        assertEquals(emptyList<String>(), crashLog())
        call("CrashReporter", "log", """{"message":"opened"}""")
        // A string message is logged as given, with no prefix.
        assertEquals(listOf("opened"), crashLog())
    }

    @Test
    fun updateNotesStoresAndRedrawsThenClearNotesRemoves() {
        // Picking the "" row shows all notes, so widget 1 is redrawn by the next update.
        home.choose(home.place(RecentNotesWidgetProvider::class.java, RecentNotesWidgetConfigActivity::class.java).second, "")
        assertNotNull(call("NoteWidget", "updateNotes", """{"notes":[{"id":"n1","title":"A","timeAgo":"1m"},{"id":"n2","title":"B"}],"folders":[{"id":"f"}]}"""))
        // Folders are stored as the JSON text they arrived in.
        assertEquals("""[{"id":"f"}]""", prefs("note_widget_data").getString("folders_json", null))
        // The header counts the notes; a note without timeAgo shows only its title.
        assertEquals(listOf("2 notes", "A 1m", "B"), home.show(1))
        call("NoteWidget", "clearNotes")
        assertFalse(prefs("note_widget_data").contains("notes_json"))
        // After clearNotes the list is empty, so the empty view's text is shown.
        assertEquals(listOf("0 notes", "No notes"), home.show(1))
    }

    @Test
    fun updateTodosStoresAndRedrawsThenClearTodosRemoves() {
        home.choose(home.place(TodoWidgetProvider::class.java, TodoWidgetConfigActivity::class.java).second, "")
        call("TodoWidget", "updateTodos", """{"todos":[{"id":"1","title":"Shop"},{"id":"2","title":"Cook"}],"todoLists":[]}""")
        assertEquals("[]", prefs("todo_widget_data").getString("todo_lists_json", null))
        // Cook (id "2") is expected above Shop (id "1").
        assertEquals(listOf("2 tasks", "[ ] Cook", "[ ] Shop"), home.show(1))
        call("TodoWidget", "clearTodos")
        assertFalse(prefs("todo_widget_data").contains("todos_json"))
        assertEquals(listOf("0 tasks", "No tasks"), home.show(1))
    }

    @Test
    fun getPendingTogglesGivesTheToggledIdsOnce() {
        call("TodoWidget", "updateTodos", """{"todos":[{"id":"a","title":"A"},{"id":"b","title":"B"}]}""")
        home.choose(home.place(TodoWidgetProvider::class.java, TodoWidgetConfigActivity::class.java).second, "")
        // After the first tap, task b leaves the top row, so the second tap on row 0 toggles a.
        home.tapRow(1, 0)
        home.tapRow(1, 0)
        // The ids come back in tap order, joined by commas; the second call returns "" because the
        // first one took them.
        assertEquals("b,a", call("TodoWidget", "getPendingToggles")!!.getString("todoIds"))
        assertEquals("", call("TodoWidget", "getPendingToggles")!!.getString("todoIds"))
    }

    @Test
    fun updatePlannerStoresGlobalAndBoardDataThenClearPlannerRemovesAll() {
        call("PlannerWidget", "updatePlanner", """{"boardId":"b1","boardName":"Home","columns":[{"id":"c","cardCount":2}],"allBoards":[{"id":"b1"}]}""")
        val (widgetId, screen) = home.place(PlannerWidgetProvider::class.java, PlannerWidgetConfigActivity::class.java)
        // The first choice picks the board and the second picks "" (All Columns); the header sums
        // the columns' cardCount.
        home.choose(screen, "b1")
        home.choose(screen, "")
        assertEquals("Home · 2 cards", home.show(widgetId).first())
        // An update without boardId or allBoards is expected to leave "Planner" as the board name
        // and "[]" as the board list. The keys stored earlier for board b1 are kept, and no
        // further board keys appear.
        call("PlannerWidget", "updatePlanner", """{"columns":[]}""")
        val stored = prefs("planner_widget_data")
        assertEquals("Planner", stored.getString("board_name", null))
        assertEquals("[]", stored.getString("boards_json", null))
        assertEquals("Home", stored.getString("board_b1_name", null))
        assertEquals(setOf("board_name", "columns_json", "boards_json", "board_b1_name", "board_b1_columns"), stored.all.keys)
        call("PlannerWidget", "clearPlanner")
        assertTrue(stored.all.isEmpty())
        // After clearPlanner the widget that chose b1 falls back to "Planner" with 0 cards.
        assertEquals("Planner · 0 cards", home.show(widgetId).first())
    }

    @Test
    fun widgetDeepLinkReachesTheWebLayerOnceOnResume() {
        call("TodoWidget", "updateTodos", """{"todos":[]}""")
        home.choose(home.place(TodoWidgetProvider::class.java, TodoWidgetConfigActivity::class.java).second, "")
        // Tapping the header starts MainActivity with a deep link.
        val started = home.tapHeader(1)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        val events = mutableListOf<JSObject>()
        // The listener is added after setup yet gets the link, because the bridge passes retained
        // events to a new listener.
        controller.get().bridge.addListener("PlannerWidget", "widgetDeepLink") { events.add(it) }
        assertEquals(listOf("tortalin://todos"), events.map { it.getString("url") })
        controller.pause().resume()
        // A pause and resume does not send the link again, and getLastIntent no longer has it.
        assertEquals(1, events.size)
        assertFalse(controller.get().bridge.call("PlannerWidget", "getLastIntent", JSONObject())!!.has("url"))
    }

    @Test
    fun getLastIntentGivesTheLinkBeforeResumeAndOnlyOnce() {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tortalin://planner"), app, MainActivity::class.java)
        // Only create runs here, so the activity is not yet resumed when getLastIntent is called.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        val bridge = controller.get().bridge
        assertEquals("tortalin://planner", bridge.call("PlannerWidget", "getLastIntent", JSONObject())!!.getString("url"))
        val events = mutableListOf<JSObject>()
        bridge.addListener("PlannerWidget", "widgetDeepLink") { events.add(it) }
        controller.start().resume()
        // Once getLastIntent has given the link, resuming neither gives it again nor sends it as
        // an event.
        assertNull(bridge.call("PlannerWidget", "getLastIntent", JSONObject())!!.opt("url"))
        assertTrue(events.isEmpty())
    }
}
