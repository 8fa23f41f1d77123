/*
 * Shows a static about screen. onCreate inflates the layout, installs the toolbar as the action
 * bar with an up arrow and no title, then fills a version label and a scrollable text view from a
 * hardcoded string. Tapping the up arrow finishes the activity, returning to whichever screen
 * launched it.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.belfonespecial.R

class AboutActivity :  AppCompatActivity() {

    private var textabout: TextView? = null
    private var verstiontextview: TextView? = null
    private var toolbar: Toolbar? = null
    /**
     * The text is fixed in code rather than loaded from resources, so changing it means editing
     * this string; the spaces after each blank line indent the paragraph that follows.
     */
    private var abouttext: String = "Nova Tunnel Lite encrypts connection over the Internet from a device to a network to ensure that sensitive data is safely transmitted so that it prevents unauthorized people from eavesdropping on the traffic and allows the user to conduct work remotely or browse.\n\n" +
            "     As the traffic is encrypted between the device and the network, traffic remains private as it travels.\n\n" +
            "     As a software solution providers, we only develop and implement VPN products/solutions for  service provider’s globally.\n\n" +
            "     Nova Tunnel Lite is not liable for any damages or illegal activities being carried out using our mobile apps including the conduction of business operations in VPN blocked countries.\n\n" +
            "     Contact Us:\n" +
            "     www.vendor.example\n\n" +
            "     Copyright@2021 Nova Tunnel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        toolbar = findViewById(R.id.about_toolbar)
        // setSupportActionBar must run before supportActionBar is read below, otherwise
        // supportActionBar is null and the !! calls throw.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        verstiontextview = findViewById(R.id.version)
        verstiontextview!!.text = "Version : 3.4"
        textabout = findViewById(R.id.about_content)
        // ScrollingMovementMethod lets the TextView scroll by itself when the text is taller than
        // the view, without a wrapping ScrollView.
        textabout!!.movementMethod = ScrollingMovementMethod()
        textabout!!.text = abouttext

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // android.R.id.home is the id delivered for the up arrow enabled in onCreate; after
            // finish the call still falls through to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
