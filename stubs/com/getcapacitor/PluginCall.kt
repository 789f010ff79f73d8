/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer, with its JSON options, and the
 * way back to that caller.
 */
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

class PluginCall(private val options: JSONObject, private val onResolve: (JSObject) -> Unit) {

    /** The option when it is a string, else null. */
    fun getString(name: String): String? = options.opt(name) as? String

    /** The option when it is a boolean, else the default. */
    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? = options.opt(name) as? Boolean ?: defaultValue

    /** The option when it is an array, else null. */
    fun getArray(name: String): JSONArray? = options.opt(name) as? JSONArray

    fun resolve() = onResolve(JSObject())

    fun resolve(data: JSObject) = onResolve(data)
}
