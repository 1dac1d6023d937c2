/*
 * Opens the site address saved under "web" in the default shared preferences in an in-screen
 * WebView with JavaScript enabled. The toolbar's up arrow closes the screen.
 */
package com.app.yoursingleradio.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.webkit.WebViewClient
import com.app.yoursingleradio.R
import kotlinx.android.synthetic.main.activity_web.*
import kotlinx.android.synthetic.main.toolbar.*

class WebSite : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // With a WebViewClient set, followed links load inside this WebView instead of being
        // handed to a browser app.
        web.webViewClient = WebViewClient()
        web.settings.javaScriptEnabled = true
        web.loadUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("web", "")!!)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
