/*
 * Checks the launcher splash. It verifies that App is the application class, that the window is
 * fullscreen, and that after about 900 ms the splash starts LoginActivity and finishes.
 */
package com.github.shadowsocks

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun launcherOpensLoginAfter900msAndFinishes() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val splash = Robolectric.buildActivity(Splash_Screen::class.java).setup().get()
        assertTrue(splash.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val started = System.currentTimeMillis()
        // Waits on the wall clock in 50 ms steps for up to 5 s, without idling the looper; the 850
        // ms floor leaves slack under the 900 ms delay.
        while (!splash.isFinishing && System.currentTimeMillis() - started < 5000) Thread.sleep(50)
        assertTrue(System.currentTimeMillis() - started >= 850)
        assertTrue(splash.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
