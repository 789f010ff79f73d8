/*
 * Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android library is not served here): the
 * name under which the bridge knows a plug-in and the web layer calls it.
 */
package com.getcapacitor.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CapacitorPlugin(val name: String)
