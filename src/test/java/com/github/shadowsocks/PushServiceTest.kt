/*
 * Calls MyFirebaseInstanceIdService's callbacks directly. A new token is saved under TokenID.
 * bulk_type "0" clears the session and the PIN and sends an open MainActivity to the login screen.
 * bulk_type "1" applies the same reset but keeps the PIN and starts nothing. Any other value, or a
 * message without the key, changes nothing.
 */
package com.github.shadowsocks

import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * create() runs the service's onCreate. JUnit makes a new test instance per test, so each test
     * gets its own service.
     */
    private val service = Robolectric.buildService(MyFirebaseInstanceIdService::class.java).create().get()
    private val prefs = app.getApp_preference()!!

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun signedIn() {
        // Every key starts at a value opposite to what a reset leaves, so assertReset can tell
        // each one was rewritten.
        prefs.edit().putBoolean("vpn", true).putBoolean("login", true).putBoolean("resetlogin", false)
            .putString("pin", "123456789").putString("serverdetails", "[{}]").commit()
    }

    private fun assertReset(pin: String) {
        assertFalse(prefs.getBoolean("vpn", true))
        assertFalse(prefs.getBoolean("login", true))
        assertTrue(prefs.getBoolean("resetlogin", false))
        // Starting with no stored count, one reset leaves the count at 1.
        assertEquals(1, prefs.getInt("reset", 0))
        assertEquals(pin, prefs.getString("pin", null))
        assertEquals("", prefs.getString("serverdetails", null))
    }

    @Test
    fun newTokenIsSaved() {
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getString("TokenID", null))
    }

    @Test
    fun resetZeroClearsAllAndLeavesTheMainScreen() {
        signedIn()
        // An open main screen sets App.instanceMain, the route by which a type 0 reset reaches
        // ForceFullyReset.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service.onMessageReceived(message("bulk_type" to "0"))
        assertReset(pin = "")
        assertEquals(LoginActivity::class.java.name, nextStartedClass())
        assertTrue(main.isFinishing)
    }

    @Test
    fun resetOneKeepsThePinAndOtherTypesChangeNothing() {
        signedIn()
        service.onMessageReceived(message("bulk_type" to "7"))
        service.onMessageReceived(message("other" to "0"))
        assertTrue(prefs.getBoolean("login", false))
        assertEquals("[{}]", prefs.getString("serverdetails", null))

        service.onMessageReceived(message("bulk_type" to "1"))
        assertReset(pin = "123456789")
        // No MainActivity is open here, and type 1 starts nothing anyway.
        assertNull(nextStartedClass())
    }
}
