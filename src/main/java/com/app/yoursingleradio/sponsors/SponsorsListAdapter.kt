package com.app.yoursingleradio.sponsors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.app.yoursingleradio.BuildConfig
import com.app.yoursingleradio.R
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.row_qr.view.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Feeds a list directly from a JSON array. Each row, reused or inflated from row_qr, shows the
 * object's name and loads its image from HOST_IMAGES. Positions also serve as item ids, so ids
 * change if the array is reordered.
 */
class SponsorsListAdapter(private val context: Context, private val data: JSONArray) : BaseAdapter() {

    override fun getCount(): Int = data.length()

    override fun getItem(position: Int): JSONObject = data.getJSONObject(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as is; inflation happens only when the list offers none.
        val rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_qr, parent, false)
        val sponsor = getItem(position)
        rowView.name.text = sponsor.getString("name")
        // The image address is HOST_IMAGES + "/api/storage/images/" + the object's image field.
        Glide.with(context).load(BuildConfig.HOST_IMAGES + "/api/storage/images/" + sponsor.getString("image")).into(rowView.img)
        return rowView
    }
}
