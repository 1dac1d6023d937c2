/*
 * Shows the "about" text saved in the default shared preferences, under a toolbar whose up arrow
 * closes the screen. If no text has been saved, the view is left empty.
 */
package com.app.yoursingleradio.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.app.yoursingleradio.R
import kotlinx.android.synthetic.main.activity_about.*
import kotlinx.android.synthetic.main.toolbar.*

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolbar)
        // An empty title keeps the toolbar from showing the activity's label.
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        about.text = PreferenceManager.getDefaultSharedPreferences(this).getString("about", "")
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
