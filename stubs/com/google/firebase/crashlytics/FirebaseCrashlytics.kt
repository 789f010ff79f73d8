/*
 * Stand-in for Firebase Crashlytics, which fronts a crash-report server that can't be had here
 * (Firebase isn't served). It keeps the log lines and user id, queues a report for each recorded
 * exception and delivers the queued reports to Android's log when asked to send them.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val logLines = mutableListOf<String>()
    private var userId = ""
    private val unsentReports = mutableListOf<String>()

    fun log(message: String) {
        logLines.add(message)
        Log.d(TAG, message)
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    /** Queues a report of the exception's class, message and frames, with the user id and log so far. */
    fun recordException(throwable: Throwable) {
        val report = buildString {
            append("${throwable.javaClass.name}: ${throwable.message}")
            throwable.stackTrace.forEach { append("\n  at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})") }
            append("\n  user: $userId")
            logLines.forEach { append("\n  log: $it") }
        }
        unsentReports.add(report)
        Log.i(TAG, "Recorded report: $report")
    }

    fun sendUnsentReports() {
        unsentReports.forEach { Log.i(TAG, "Sent report: $it") }
        unsentReports.clear()
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
