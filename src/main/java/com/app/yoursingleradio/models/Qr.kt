package com.app.yoursingleradio.models

import com.orm.SugarRecord
import org.json.JSONObject

/**
 * Stores a name and an image file name, filled from JSON. A missing field makes getString throw.
 */
class Qr() : SugarRecord() {
    var name = ""
    var image = ""

    constructor(json: JSONObject) : this() {
        name = json.getString("name")
        image = json.getString("image")
    }
}
