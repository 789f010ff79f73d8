/*
 * Stand-in for Capacitor's Plugin base class: the bridge and activity that a plug-in reads, the
 * lifecycle calls it may override, and its events to the web layer's listeners.
 */
package com.getcapacitor

import android.app.Activity
import android.content.Intent

open class Plugin {
    lateinit var bridge: Bridge
        internal set

    val activity: Activity
        get() = bridge.activity

    internal val listeners = mutableMapOf<String, MutableList<(JSObject) -> Unit>>()

    /** Events sent with retain while nobody listened, handed to the first listener that registers. */
    internal val retainedEvents = mutableMapOf<String, MutableList<JSObject>>()

    open fun handleOnResume() {}

    open fun handleOnNewIntent(intent: Intent) {}

    protected fun notifyListeners(eventName: String, data: JSObject, retainUntilConsumed: Boolean) {
        val eventListeners = listeners[eventName]
        if (eventListeners.isNullOrEmpty()) {
            if (retainUntilConsumed) retainedEvents.getOrPut(eventName) { mutableListOf() }.add(data)
            return
        }
        eventListeners.forEach { it(data) }
    }
}
