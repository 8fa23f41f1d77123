/*
 * Robolectric tests for MainActivity and AboutActivity. The main screen registers on App, its
 * single menu item opens About, ForceFullyReset moves to the login screen, and destroy clears the
 * registration. About shows the version and a scrolling contact text, and its up button closes it.
 */
package com.github.shadowsocks

import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.belfonespecial.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MainAndAboutTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun mainScreenRegistersOpensAboutAndResets() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertSame(main, app.instanceMain)

        // RoboMenu takes the place of the framework menu so onCreateOptionsMenu can be called
        // directly.
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        assertEquals(1, menu.size())
        main.onOptionsItemSelected(menu.getItem(0))
        assertEquals(AboutActivity::class.java.name, nextStartedClass())

        // The test runs on the main thread, so runOnUiThread runs the block at once and its
        // effects can be checked on the next line.
        main.ForceFullyReset()
        assertEquals(LoginActivity::class.java.name, nextStartedClass())
        assertTrue(main.isFinishing)
        // destroy() runs onDestroy, which clears instanceMain because this activity is still the
        // registered one.
        controller.destroy()
        assertNull(app.instanceMain)
    }

    @Test
    fun aboutShowsVersionAndTextAndUpCloses() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version : 3.4", about.findViewById<TextView>(R.id.version).text.toString())
        val content = about.findViewById<TextView>(R.id.about_content)
        assertTrue(content.text.contains("Contact Us:"))
        assertTrue(content.movementMethod is ScrollingMovementMethod)
        // The home-as-up flag shows the up arrow; clicking android.R.id.home then finishes the
        // screen.
        assertTrue(about.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }
}
