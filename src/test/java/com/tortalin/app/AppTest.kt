package com.tortalin.app

import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric

/** Starts MainActivity as the launcher does, beside a home screen for its widgets. */
abstract class AppTest {
    protected lateinit var app: MainActivity
    protected lateinit var home: HomeScreen

    @Before
    fun start() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home = HomeScreen(app)
    }

    /** The web layer's call through the bridge. */
    protected fun call(plugin: String, method: String, options: String = "{}") =
        app.bridge.call(plugin, method, JSONObject(options))
}
