/*
 * Binds a list of Qr items to ListView rows. Each row shows the trimmed, upper-cased name and an
 * image loaded by Glide, and a tap on a row is forwarded to the OnItemClickListener.
 */
package com.gartaza.radio.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.yoursingleradio.R
import com.app.yoursingleradio.models.Qr
import com.bumptech.glide.Glide
import java.util.Locale

class QrAdapter(private val context: Context,
                private val data: List<Qr>,
                private val tap: OnItemClickListener) : BaseAdapter() {
    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Qr {
        return data.get(position)
    }

    /**
     * The position doubles as the id, so an id refers to the same item only while the list is
     * unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is ignored, which the lint
        // suppression above allows.
        var rowView = inflater.inflate(R.layout.row_qr, parent, false)
        var mQr = getItem(position)

        // Locale.ROOT makes the upper-casing independent of the device language.
        rowView.findViewById<TextView>(R.id.name).setText(mQr.name.trim().toUpperCase(Locale.ROOT))
        Glide.with(context).load("http://api.radio.example:3000/api/storage/images/"+mQr.image).into(rowView.findViewById<ImageView>(R.id.img))

        rowView.setOnClickListener {
            tap.onItemClick(mQr)
        }

        return rowView
    }

}
