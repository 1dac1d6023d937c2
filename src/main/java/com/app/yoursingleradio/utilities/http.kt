package com.app.yoursingleradio.utilities

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.app.yoursingleradio.BuildConfig
import org.json.JSONObject

/**
 * Sends one GET to BuildConfig.HOST plus path and passes the parsed JSON object to the callback.
 * On any error, including an unreachable host, the callback receives null instead.
 */
class http {
    fun get(context: Context, path: String, callback: (JSONObject?) -> Unit) {
        // A new request queue is made for every call. The finished listener stops it after its
        // single request, so no queue keeps running afterwards.
        val queue = Volley.newRequestQueue(context)
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }
        queue.add(JsonObjectRequest(Request.Method.GET, BuildConfig.HOST + path, null,
            Response.Listener<JSONObject> { json -> callback(json) },
            Response.ErrorListener { callback(null) }))
    }
}
