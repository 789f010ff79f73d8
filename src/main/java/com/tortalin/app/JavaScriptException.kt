/*
 * Wraps a JavaScript error as a Java exception so Crashlytics can record it, turning the JS stack
 * text into synthetic frames.
 */
package com.tortalin.app

class JavaScriptException(message: String, private val jsStack: String?) : Exception(message) {
    override fun getStackTrace(): Array<StackTraceElement> {
        if (jsStack == null || jsStack.isBlank()) return emptyArray()
        return jsStack.lines()
            .filter { it.isNotBlank() }
            .take(20)
            .map { line ->
                val clean = line.trim().removePrefix("at ")
                // Each of up to 20 non-blank lines becomes one frame; "at foo (x.js:3)" becomes
                // method name "foo (x.js:3)".
                StackTraceElement("JavaScript", clean, "app.js", 0)
            }
            .toTypedArray()
    }
}
