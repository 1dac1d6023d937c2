/*
 * Plays the video stream saved under "stream_video" in the default shared preferences as soon as
 * the screen is created. The toolbar's up arrow closes the screen.
 */
package com.app.yoursingleradio.activities

import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.app.yoursingleradio.R
import kotlinx.android.synthetic.main.activity_video.*
import kotlinx.android.synthetic.main.toolbar.*

class VideoPlayer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        video.setVideoURI(Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("stream_video", "")))
        // start() may come right after setVideoURI: VideoView holds the request and begins playing
        // once the source is prepared.
        video.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
