/*
 * Main screen after sign-in. On creation it registers itself as App.instanceMain so the push
 * service can reach it, and it drops that link on destroy. It offers one About menu item, and
 * ForceFullyReset replaces it with the login screen.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    lateinit var appclass: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appclass = applicationContext as App
        appclass.instanceMain = this
    }

    override fun onDestroy() {
        // Cleared only if this instance is still the registered one, so a newer MainActivity that
        // registered meanwhile stays reachable.
        if (appclass.instanceMain === this) appclass.instanceMain = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, ABOUT, Menu.NONE, "About")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // The push service calls this from its worker thread: back to the PIN screen.
    fun ForceFullyReset() {
        runOnUiThread {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing after the start removes the main screen from the back stack.
            finish()
        }
    }

    companion object {
        const val ABOUT = 1
    }
}
