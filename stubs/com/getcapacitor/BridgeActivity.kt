/*
 * Stand-in for Capacitor's BridgeActivity: plug-ins registered before onCreate are created by its
 * Bridge, and the activity's resume and new intents reach every plug-in. There is no web view; the
 * bridge's call and addListener play the web layer's side.
 */
package com.getcapacitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class BridgeActivity : Activity() {
    private val initialPlugins = mutableListOf<Class<out Plugin>>()

    lateinit var bridge: Bridge
        private set

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bridge.onNewIntent(intent)
    }
}
