package com.app.yoursingleradio.models

import com.orm.SugarRecord
import org.json.JSONObject

/**
 * Stores one schedule entry, filled from a JSON object with string fields name, day and hours.
 * getString throws if any of them is missing.
 */
class Programing() : SugarRecord() {
    var name = ""
    var day = ""
    var hours = ""

    constructor(json: JSONObject) : this() {
        name = json.getString("name")
        day = json.getString("day")
        hours = json.getString("hours")
    }
}
