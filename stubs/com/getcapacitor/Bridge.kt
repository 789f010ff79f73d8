/*
 * Stand-in for Capacitor's Bridge. It creates the registered plug-ins and knows each by its
 * @CapacitorPlugin name. It also plays the web view's side: a call by plug-in and method name with
 * JSON options, and listeners for a plug-in's events.
 */
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

class Bridge(val activity: Activity, pluginClasses: List<Class<out Plugin>>) {

    val context: Context
        get() = activity

    private val plugins: Map<String, Plugin> = pluginClasses.associate { pluginClass ->
        val plugin = pluginClass.getDeclaredConstructor().newInstance()
        plugin.bridge = this
        pluginClass.getAnnotation(CapacitorPlugin::class.java).name to plugin
    }

    /**
     * Runs the plug-in's @PluginMethod of that name with the options, as the web layer calls it.
     * Returns what the method resolved with, or null when it did not resolve.
     */
    fun call(pluginName: String, methodName: String, options: JSONObject): JSObject? {
        val plugin = plugin(pluginName)
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: throw IllegalArgumentException("$pluginName has no method $methodName")
        var result: JSObject? = null
        method.invoke(plugin, PluginCall(options) { result = it })
        return result
    }

    /** The web layer's listener for a plug-in's event; it first gets the events that were retained. */
    fun addListener(pluginName: String, eventName: String, listener: (JSObject) -> Unit) {
        val plugin = plugin(pluginName)
        plugin.listeners.getOrPut(eventName) { mutableListOf() }.add(listener)
        plugin.retainedEvents.remove(eventName)?.forEach(listener)
    }

    private fun plugin(name: String) = plugins[name] ?: throw IllegalArgumentException("No plug-in named $name")

    internal fun onResume() = plugins.values.forEach { it.handleOnResume() }

    internal fun onNewIntent(intent: Intent) = plugins.values.forEach { it.handleOnNewIntent(intent) }
}
