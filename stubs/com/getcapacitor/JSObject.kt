/*
 * Stand-in for Capacitor's JSObject: the JSON object that a plug-in resolves with or sends with an
 * event.
 */
package com.getcapacitor

import org.json.JSONObject

class JSObject : JSONObject()
