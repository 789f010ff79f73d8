/*
 * Stand-in for Capacitor's @PluginMethod: marks the plug-in methods that the web layer may call by
 * name.
 */
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class PluginMethod
