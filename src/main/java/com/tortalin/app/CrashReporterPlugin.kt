/*
 * Exposes Crashlytics to the web layer as a Capacitor plugin. Each method reads its arguments from
 * the PluginCall, forwards them to the shared FirebaseCrashlytics instance and resolves the call
 * with no data. recordError logs the message and stack as breadcrumbs, then records a
 * JavaScriptException built from them.
 */
package com.tortalin.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics

@CapacitorPlugin(name = "CrashReporter")
class CrashReporterPlugin : Plugin() {

    @PluginMethod
    fun recordError(call: PluginCall) {
        val message = call.getString("message") ?: "Unknown JS error"
        val stack = call.getString("stack")
        val fatal = call.getBoolean("fatal", false) ?: false

        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("JS Error: $message")
        if (stack != null) crashlytics.log("Stack: $stack")

        val exception = JavaScriptException(message, stack)
        // Both branches record the exception; a fatal error also triggers sending of unsent
        // reports right away.
        if (fatal) {
            crashlytics.recordException(exception)
            crashlytics.sendUnsentReports()
        } else {
            crashlytics.recordException(exception)
        }

        call.resolve()
    }

    @PluginMethod
    fun setUserId(call: PluginCall) {
        // A missing userId sets an empty id.
        val userId = call.getString("userId") ?: ""
        FirebaseCrashlytics.getInstance().setUserId(userId)
        call.resolve()
    }

    @PluginMethod
    fun log(call: PluginCall) {
        // A missing message resolves the call without logging anything.
        val logMessage = call.getString("message") ?: return call.resolve()
        FirebaseCrashlytics.getInstance().log(logMessage)
        call.resolve()
    }
}
