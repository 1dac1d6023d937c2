/*
 * Fetches the radio's configuration and caches it on the device. get() tells the listener that
 * syncing has started and sends one GET through a fresh Volley queue. It then reads the first
 * object of the JSON array reply, replaces the stored Programing and Qr rows, and writes the
 * settings to the default shared preferences. A success, an empty array, a JSON error and a
 * network error each end in one onSyncConfigFinish call with a flag and a message.
 */
package com.app.yoursingleradio.utilities

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.app.yoursingleradio.BuildConfig
import com.app.yoursingleradio.models.Programing
import com.app.yoursingleradio.models.Qr
import com.orm.SugarRecord
import org.json.JSONArray
import org.json.JSONException

class ConfigurationService {
    fun get(listener: OnConfigurationListener) {
        val url = "http://api.radio.example:3000/api/configuration/" + BuildConfig.RADIO_ID
        // The listener must also be a Context. Otherwise this cast throws ClassCastException
        // before onSyncConfigStart is called.
        val context = listener as Context
        listener.onSyncConfigStart()
        var queue = Volley.newRequestQueue(context)
        // Each call builds its own queue and stops it once its single request finishes, so the
        // queue does not outlive the request.
        queue.addRequestFinishedListener<String> { queue.stop() }
        Log.e("tag", url)
        queue.add(
            StringRequest(
                com.android.volley.Request.Method.GET, 
                url, 
                Response.Listener<String> { data ->
                    try {

                        Log.e("tag", data)
                        var json = JSONArray(data)

                        // An empty array means there is no configuration for this radio id, and
                        // nothing already stored is touched.
                        if(json.length() == 0) {
                            return@Listener listener.onSyncConfigFinish(false, "Sin configuración")
                        }

                        // Only the first element is used, and any further objects are ignored.
                        var config = json.getJSONObject(0)

                        // Each getString or getInt here throws JSONException if its key is
                        // missing. That jumps to the catch before any rows or preferences are
                        // changed.
                        val id = config.getInt("id")
                        val stream_url = config.getString("stream_url")
                        val name = config.getString("name")
                        val twitter = config.getString("twitter")
                        val facebook = config.getString("facebook")
                        val instagram = config.getString("instagram")
                        val primary_color = config.getString("color")
                        val accent_color = config.getString("color_accent")
                        val drawerIcon = config.getString("drawer_icon")
                        val drawer_text = config.getString("drawer_text")
                        val find_cover_by = config.getInt("find_cover_by")
                        val about = config.getString("about")
                        val background = config.getString("background")
                        val logo200 = config.getString("logo_200")
                        val logo500 = config.getString("logo_500")
                        val wsp = config.getString("wsp")
                        val web = config.getString("web")
                        val stream_video = config.getString("stream_video")
                        val sponsors_module = config.getInt("sponsors_module")
                        // qr may be JSON null, and then it is stored as 0 instead of failing the
                        // parse.
                        val qr_module = if(config.isNull("qr")) 0 else config.getInt("qr")
                        val meta_title = config.getString("meta_title")
                        val meta_subtitle = config.getString("meta_subtitle")

                        // Both tables are replaced before the preferences are written. If
                        // getJSONArray("qrs") fails, the Programing rows are already replaced
                        // while the preferences keep their old values.
                        storeProgramings(config.getJSONArray("programing"))
                        storeQrs(config.getJSONArray("qrs"))

                        // All writes go into one editor, and apply() at the end saves them
                        // asynchronously.
                        var editor = PreferenceManager.getDefaultSharedPreferences(context).edit()


                        editor.putInt("id", id)
                        editor.putString("name", name)
                        editor.putString("meta_title", meta_title)
                        editor.putString("meta_subtitle", meta_subtitle)
                        editor.putString("web", web)
                        editor.putString("stream_video", stream_video)
                        editor.putInt("sponsors_module", sponsors_module)
                        editor.putInt("qr_module", qr_module)
                        // The raw qrs and programing arrays are also kept as JSON text next to the
                        // database rows.
                        editor.putString("qrs", config.getJSONArray("qrs").toString())
                        editor.putString("stream_url", stream_url)
                        editor.putString("twitter", twitter)
                        editor.putString("facebook", facebook)
                        editor.putString("instagram", instagram)
                        editor.putString("programing",config.getJSONArray("programing").toString())

                        // An empty color, drawer icon or drawer text is skipped, so any value
                        // stored earlier stays in effect.
                        if(primary_color != "") {
                            editor.putString("primary_color", primary_color)
                        }

                        if(accent_color != "") {
                            editor.putString("accent_color", accent_color)
                        }

                        if(drawerIcon != "") {
                            editor.putString("drawer_icon", drawerIcon)
                        }

                        if(drawer_text != "") {
                            editor.putString("drawer_text", drawer_text)
                        }

                        editor.putInt("find_cover_by", find_cover_by)
                        editor.putString("about", about)
                        editor.putString("background", background)
                        editor.putString("logo_200", logo200)
                        editor.putString("logo_500", logo500)
                        editor.putString("wsp", wsp)
                        editor.apply()

                        listener.onSyncConfigFinish(true, "Configuración completa!")
                    } catch (e: JSONException) {
                        // A malformed reply or a missing key ends here with a failure result.
                        Log.e("tag", e.message.toString())
                        listener.onSyncConfigFinish(false, "Error en la respuesta")
                    }
                },
                Response.ErrorListener { error ->
                    Log.e("tag", error.toString())
                    // A Volley error, such as no connection, a timeout or an error status, reports
                    // failure without touching stored data.
                    listener.onSyncConfigFinish(false, "Error en la conexión")
                }))
    }

    /**
     * Deletes every Programing row, then saves one per array element. An empty array leaves the
     * table empty.
     */
    private fun storeProgramings(arr: JSONArray) {
        SugarRecord.deleteAll(Programing::class.java)
        for (i in 0 until arr.length()) {
            Programing(arr.getJSONObject(i)).save()
        }
    }

    /**
     * Uses the same replace-all steps as storeProgramings, for Qr rows.
     */
    private fun storeQrs(arr: JSONArray) {
        SugarRecord.deleteAll(Qr::class.java)
        for (i in 0 until arr.length()) {
            Qr(arr.getJSONObject(i)).save()
        }
    }


}
