/*
 * Lists every saved Programing record in the list of the sponsors layout, each as a two-line
 * entry, under a toolbar whose up arrow closes the screen.
 */
package com.app.yoursingleradio.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import com.app.yoursingleradio.R
import com.app.yoursingleradio.models.Programing
import com.orm.SugarRecord
import kotlinx.android.synthetic.main.activity_sponsors.*
import kotlinx.android.synthetic.main.toolbar.*

class ProgramingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsors)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Each record becomes "day hours" on the first line and the name on the second. For
        // example, day "Lunes", hours "08:00" and name "Noticias" read "Lunes 08:00" above
        // "Noticias".
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            SugarRecord.listAll(Programing::class.java).map { "${it.day} ${it.hours}\n${it.name}" })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
