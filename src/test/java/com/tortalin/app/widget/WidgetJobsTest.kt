/*
 * Runs the three widgets from end to end. Each test feeds data through the plug-ins, or writes it
 * straight into their SharedPreferences. It then places widgets with HomeScreen and checks the
 * configuration rows, the rows drawn after a choice, and the intents that taps and broadcasts
 * start. Expected rows use the text form HomeScreen reads: checkboxes as [x] or [ ],
 * struck-through text between tildes, and colour dots as ●#RRGGBB. Each placement gets its own id
 * and its own stored selection, so two widgets of one kind in a test can show different data.
 */
package com.tortalin.app.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tortalin.app.AppTest
import com.tortalin.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher places, configures, draws, taps and removes the widgets; the data comes from the plug-ins. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest : AppTest() {
    /**
     * Each helper binds a new widget id and returns it with the opened configuration screen.
     */
    private fun placeNotes() = home.place(RecentNotesWidgetProvider::class.java, RecentNotesWidgetConfigActivity::class.java)
    private fun placeTasks() = home.place(TodoWidgetProvider::class.java, TodoWidgetConfigActivity::class.java)
    private fun placePlanner() = home.place(PlannerWidgetProvider::class.java, PlannerWidgetConfigActivity::class.java)

    /**
     * Makes one note per folder id given: notes("w", "h") gives n0 "Note 0" in w with timeAgo 0h,
     * and n1 "Note 1" in h with 1h.
     */
    private fun notes(vararg folderIds: String) =
        folderIds.mapIndexed { i, folder -> """{"id":"n$i","title":"Note $i","folderId":"$folder","timeAgo":"${i}h"}""" }.joinToString(",", "[", "]")

    @Test
    fun recentNotesShowsTheChosenFolderAndOpensItsNotes() {
        // Seven notes, six of them in w; the folder counts come from noteCount, not from the
        // notes.
        call("NoteWidget", "updateNotes", """{"notes":${notes("w", "h", "w", "w", "w", "w", "w")},"folders":[{"id":"w","name":"Work","noteCount":6},{"id":"h","name":"Home","icon":"H","noteCount":1}]}""")
        val (widgetId, screen) = placeNotes()
        // The All Notes row totals the notes (7). A folder without an icon shows 📁, and one with
        // an icon shows that icon.
        assertEquals(listOf("\"\": 📝 All Notes 7 notes", "\"w\": 📁 Work 6 notes", "\"h\": H Home 1 notes"), home.options(screen))
        home.choose(screen, "w")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The header counts the six notes in w, but only five rows are drawn, so Note 6 is left
        // out and n1 from folder h is filtered away.
        assertEquals(listOf("6 notes", "Note 0 0h", "Note 2 2h", "Note 3 3h", "Note 4 4h", "Note 5 5h"), home.show(widgetId))

        // Row 1 is Note 2, so the link names n2.
        val row = home.tapRow(widgetId, 1)!!
        assertEquals(Intent.ACTION_VIEW, row.action)
        assertEquals("tortalin://notes/n2", row.dataString)
        assertEquals(MainActivity::class.java.name, row.component!!.className)
        assertEquals(MainActivity::class.java.name, home.tapHeader(widgetId)!!.component!!.className)
        // The open-app broadcast with a noteId starts MainActivity with that note's link.
        val opened = home.broadcast(widgetId, Intent(RecentNotesWidgetProvider.ACTION_OPEN_APP).putExtra("noteId", "n4"))!!
        assertEquals("tortalin://notes/n4", opened.dataString)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun tasksShowOpenFirstWithTheirMarksAndARowTapTogglesIt() {
        val todos = (1..11).joinToString(",") { """{"id":"t$it","title":"Task $it"}""" }
        // Eleven open tasks plus t0, which is completed, and u and v, which are open, in one list.
        call("TodoWidget", "updateTodos", """{"todos":[$todos,{"id":"t0","title":"Done","completed":true,"dueDate":"d","dueLabel":"Today","linkedNoteId":"n"},{"id":"u","title":"Due","dueDate":"d","dueLabel":"Mon"},{"id":"v","title":"No label","dueLabel":"Tue"}],"todoLists":[{"id":"l","name":"Chores","todoCount":4}]}""")
        val (widgetId, screen) = placeTasks()
        // "13 active" counts the open tasks only: 11 + u + v.
        assertEquals(listOf("\"\": 📋 All Tasks 13 active", "\"l\": ✅ Chores 4 items"), home.options(screen))
        home.choose(screen, "")
        // Ten rows are drawn: v and u come first, then Task 9 down to Task 2. Task 11, Task 10,
        // Task 1 and the completed t0 fall outside them.
        assertEquals(listOf("13 tasks", "[ ] No label", "[ ] Due Mon", "[ ] Task 9", "[ ] Task 8", "[ ] Task 7", "[ ] Task 6",
            "[ ] Task 5", "[ ] Task 4", "[ ] Task 3", "[ ] Task 2"), home.show(widgetId))

        // A row tap starts no activity; it toggles the task instead, so the count drops to 12 and
        // v is queued for the app.
        assertNull(home.tapRow(widgetId, 0))
        assertEquals("12 tasks", home.show(widgetId)[0])
        assertEquals("v", app.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE).getString("pending_toggles", null))
        val header = home.tapHeader(widgetId)!!
        assertEquals(Intent.ACTION_VIEW, header.action)
        assertEquals("tortalin://todos", header.dataString)
        assertEquals(MainActivity::class.java.name, header.component!!.className)
    }

    @Test
    fun doneTaskIsStruckThroughWithItsDueLabelAndLinkAndListsFilter() {
        // Tasks 3 and 4 sit outside list l. Task 0 has explicit nulls, which are expected to draw
        // like missing fields.
        call("TodoWidget", "updateTodos", """{"todos":[{"id":"1","title":"Open","listId":"l"},{"id":"2","title":"Done","listId":"l","completed":true,"dueDate":"d","dueLabel":"Today","linkedNoteId":"n"},{"id":"3","title":"Elsewhere"},{"id":"4","title":"Other list","listId":"m"},{"id":"0","title":"Nulls","listId":"l","dueDate":null,"dueLabel":null,"linkedNoteId":null}],"todoLists":[{"id":"l"}]}""")
        val (widgetId, screen) = placeTasks()
        home.choose(screen, "l")
        // With list l chosen, the header counts l's two open tasks. The completed one is drawn
        // last, checked and struck through, with its due label and a link mark.
        assertEquals(listOf("2 tasks", "[ ] Open", "[ ] Nulls", "[x] ~Done~ Today 🔗"), home.show(widgetId))
        val (allId, all) = placeTasks()
        home.choose(all, "")
        // The second widget keeps its own choice: all four open tasks across lists.
        assertEquals("4 tasks", home.show(allId)[0])
    }

    @Test
    fun plannerPicksABoardThenAColumnAndOpensCards() {
        val cards = (1..20).joinToString(",") { """{"id":"k$it","title":"Card $it","color":"#00FF00"}""" }
        call("PlannerWidget", "updatePlanner", """{"boardId":"b","boardName":"Launch","columns":[{"id":"c1","name":"To do","cardCount":2,"cards":[{"id":"x","title":"Bad","color":"nope"},{"id":"y","title":"","color":"#FF0000"}]},{"id":"c2","name":"Doing","cardCount":20,"cards":[$cards]}],"allBoards":[{"id":"b","name":"Launch","columnCount":2,"cardCount":22}]}""")
        val (widgetId, screen) = placePlanner()
        // Boards come first, each with its column and card counts.
        assertEquals(listOf("\"b\": 📊 Launch 2 cols · 22 cards"), home.options(screen))
        home.choose(screen, "b")
        // Choosing a board keeps the screen open and swaps the rows for its columns, with All
        // Columns first.
        assertEquals(listOf("\"\": 📋 All Columns", "\"c1\": ▶ To do 2 cards", "\"c2\": ▶ Doing 20 cards"), home.options(screen))
        home.choose(screen, "c1")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // An unreadable colour is expected to draw as #6B9FFF, and an empty title as Untitled.
        assertEquals(listOf("To do · 2 cards", "●#6B9FFF Bad", "●#FF0000 Untitled"), home.show(widgetId))
        assertEquals("tortalin://planner/card/y", home.tapRow(widgetId, 1)!!.dataString)
        val header = home.tapHeader(widgetId)!!
        assertEquals(Intent.ACTION_VIEW, header.action)
        assertEquals("tortalin://planner", header.dataString)

        val (allId, all) = placePlanner()
        home.choose(all, "b")
        home.choose(all, "")
        val shown = home.show(allId)
        assertEquals("Launch · 22 cards", shown[0])
        // All Columns shows the header and 15 rows: the two cards of c1, then Card 1 to Card 13 of
        // c2, so 16 lines.
        assertEquals(16, shown.size)
        assertEquals("●#00FF00 Card 13", shown.last())
    }

    @Test
    fun hintRowsShowWithoutDataAndThePlannerHintCannotBePicked() {
        // Without stored data, the row after All Notes or All Tasks is a hint row.
        assertEquals("\"__hint__\": 💡 Open the app to create folders", home.options(placeNotes().second)[1])
        assertEquals("\"__hint__\": 💡 Open the app to create todo lists", home.options(placeTasks().second)[1])
        val (widgetId, screen) = placePlanner()
        assertEquals(listOf("\"__hint__\": 💡 Open the app to create a board"), home.options(screen))
        // Picking the planner's hint changes nothing: the screen stays open and cancelled, and no
        // selection is stored.
        home.choose(screen, "__hint__")
        assertEquals(listOf("\"__hint__\": 💡 Open the app to create a board"), home.options(screen))
        assertFalse(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals("", WidgetConfigActivity.getSelection(app, "planner", widgetId))
    }

    @Test
    fun malformedStoredDataDrawsEmptyWidgets() {
        // "{bad" is not valid JSON for either list.
        app.getSharedPreferences("note_widget_data", Context.MODE_PRIVATE).edit().putString("notes_json", "{bad").commit()
        app.getSharedPreferences("todo_widget_data", Context.MODE_PRIVATE).edit().putString("todos_json", "{bad").commit()
        // The planner gets one good column with only cardCount and one entry, 7, that is not an
        // object.
        app.getSharedPreferences("planner_widget_data", Context.MODE_PRIVATE).edit().putString("boards_json", """[{"id":"b"}]""")
            .putString("board_b_name", "Kept").putString("board_b_columns", """[{"cardCount":4},7]""").commit()
        val (notesId, notesScreen) = placeNotes()
        home.choose(notesScreen, "")
        assertEquals(listOf("0 notes", "No notes"), home.show(notesId))
        val (tasksId, tasksScreen) = placeTasks()
        assertEquals("\"\": 📋 All Tasks 0 active", home.options(tasksScreen)[0])
        home.choose(tasksScreen, "")
        assertEquals(listOf("0 tasks", "No tasks"), home.show(tasksId))
        val (plannerId, plannerScreen) = placePlanner()
        home.choose(plannerScreen, "b")
        // The column without id or name is offered as "" named Column, and the entry 7 gives no
        // row.
        assertEquals(listOf("\"\": 📋 All Columns", "\"\": ▶ Column 4 cards"), home.options(plannerScreen))
        home.choose(plannerScreen, "")
        // The header takes the stored board name and the card count, but with no cards the empty
        // text is shown.
        assertEquals(listOf("Kept · 4 cards", "No cards"), home.show(plannerId))
    }

    @Test
    fun removingAWidgetForgetsItsChoice() {
        // Minimal data gives each configuration screen a row to pick.
        call("NoteWidget", "updateNotes", """{"folders":[{"id":"f"}]}""")
        call("TodoWidget", "updateTodos", """{"todoLists":[{"id":"l"}]}""")
        call("PlannerWidget", "updatePlanner", """{"boardId":"b","allBoards":[{"id":"b"}]}""")
        val (notesId, notesScreen) = placeNotes()
        home.choose(notesScreen, "f")
        val (tasksId, tasksScreen) = placeTasks()
        home.choose(tasksScreen, "l")
        val (plannerId, plannerScreen) = placePlanner()
        home.choose(plannerScreen, "b")
        home.choose(plannerScreen, "")
        // The type names are the keys that getSelection stores each widget's choice under.
        for ((type, widgetId) in listOf("notes" to notesId, "todo" to tasksId, "planner" to plannerId)) {
            assertTrue(WidgetConfigActivity.getSelection(app, type, widgetId).isNotEmpty())
            // Removing sends the deleted broadcast; afterwards the stored choice reads back as "".
            home.remove(widgetId)
            assertEquals("", WidgetConfigActivity.getSelection(app, type, widgetId))
        }
    }

    @Test
    fun configurationWithoutAWidgetIdClosesCancelled() {
        // An intent without EXTRA_APPWIDGET_ID makes the screen finish at once with
        // RESULT_CANCELED.
        val screen = Robolectric.buildActivity(TodoWidgetConfigActivity::class.java, Intent()).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
