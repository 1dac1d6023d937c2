/*
 * Lists the saved Qr records through QrAdapter, which reports taps back to this activity. A tap
 * loads that record's image from the image server into a dialog titled with the record's name. The
 * toolbar's up arrow closes the screen.
 */
package com.app.yoursingleradio.activities

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.app.yoursingleradio.R
import com.app.yoursingleradio.models.Qr
import com.bumptech.glide.Glide
import com.gartaza.radio.adapters.OnItemClickListener
import com.gartaza.radio.adapters.QrAdapter
import com.orm.SugarRecord
import kotlinx.android.synthetic.main.activity_sponsors.*
import kotlinx.android.synthetic.main.toolbar.*

class QrActivity : AppCompatActivity(), OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsors)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This activity is passed twice, as the context and as the listener that receives
        // onItemClick.
        list.adapter = QrAdapter(this, SugarRecord.listAll(Qr::class.java), this)
    }

    override fun onItemClick(item: Qr) {
        val image = ImageView(this)
        // adjustViewBounds keeps the loaded image's aspect ratio when the dialog sizes the view.
        image.adjustViewBounds = true
        Glide.with(this).load("http://api.radio.example:3000/api/storage/images/" + item.image).into(image)
        // The dialog is built each time, so every tap shows a fresh image view for that record.
        AlertDialog.Builder(this).setTitle(item.name).setView(image).show()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
