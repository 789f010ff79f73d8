package com.tortalin.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.tortalin.app.widget.NoteWidgetPlugin
import com.tortalin.app.widget.PlannerWidgetPlugin
import com.tortalin.app.widget.TodoWidgetPlugin

/**
 * The app's start: the web layer runs in the bridge, which loads these plug-ins.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plug-ins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(CrashReporterPlugin::class.java)
        registerPlugin(NoteWidgetPlugin::class.java)
        registerPlugin(TodoWidgetPlugin::class.java)
        registerPlugin(PlannerWidgetPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
