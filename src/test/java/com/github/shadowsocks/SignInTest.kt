/*
 * End-to-end sign-in tests against the in-memory Firestore. @Before seeds a reseller, its server
 * group, two servers and the application's time limit. Each test then seeds user_pins documents,
 * types a PIN and idles the main looper so every queued Task listener runs. The lookup follows
 * user_pins to reseller_users to BKP_VPN_GROUP_MASTER to bkp_vpn_servers to applications. A
 * success writes the server list, PIN, login flag, time limit and expiry to preferences and binds
 * the PIN to this device.
 */
package com.github.shadowsocks

import android.os.Looper
import com.belfonespecial.R
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * This is the same singleton the app reads, so documents put here are what LoginActivity
     * finds.
     */
    private val db = FirebaseFirestore.getInstance()
    private val reseller = app.getString(R.string.reseller_id)

    private fun put(collection: String, id: String, vararg fields: Pair<String, Any?>) {
        // set() replaces the whole document. Its Task is ignored because it completes at once.
        db.collection(collection).document(id).set(mapOf(*fields))
    }

    /**
     * The Task is already complete, so result is available at once; the !! fails if the document
     * does not exist.
     */
    private fun stored(collection: String, id: String) = db.collection(collection).document(id).get().result!!.data!!

    private fun enterPin(activity: LoginActivity, pin: String) {
        activity.editpin.setText(pin)
        activity.btnenter.performClick()
        // Idling runs every listener queued on the main looper, so the whole lookup chain ends
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun servers() {
        // A plain reseller: type "2" with no admin, using group G1.
        put("reseller_users", reseller, "BKP_VPN_GROUP_ID" to "G1", "USER_TYPE_ID" to "2", "RESELLER_ADMIN_ID" to "")
        // Server ids are listed comma-separated.
        put("BKP_VPN_GROUP_MASTER", "G1", "GROUP_VPN_IDS" to "S1,S2")
        put("bkp_vpn_servers", "S1", "VPN_IS_ACTIVE" to "4", "SERVER_IP" to "one.vpn.test", "SERVER_PORT" to 443)
        // The test expects only S1 in the saved list, so S2 with VPN_IS_ACTIVE "1" is left out
        // while S1 with "4" is kept.
        put("bkp_vpn_servers", "S2", "VPN_IS_ACTIVE" to "1", "SERVER_IP" to "two.vpn.test", "SERVER_PORT" to 443)
        // Saved on success as "servicetime".
        put("applications", app.getString(R.string.app_id), "TIME_LIMIT" to "60")
    }

    @Test
    fun newPinSignsInAndBindsThisDevice() {
        // onNewToken stores the token in preferences, where sign-in picks it up and writes it as
        // FCM_ID.
        Robolectric.buildService(MyFirebaseInstanceIdService::class.java).create().get().onNewToken("token-1")
        // IS_ACTIVE "1" with no device number marks a PIN that has not been used yet.
        put("user_pins", "111111111", "RESELLER_USER_ID" to reseller, "IS_ACTIVE" to "1", "PIN_TAG" to "full")
        val activity = openLogin()
        enterPin(activity, "111111111")

        assertEquals(MainActivity::class.java.name, nextStartedClass())
        val prefs = app.getApp_preference()!!
        val servers = JSONArray(prefs.getString("serverdetails", null))
        assertEquals(1, servers.length())
        assertEquals("one.vpn.test", servers.getJSONObject(0).getString("SERVER_IP"))
        assertEquals("111111111", prefs.getString("pin", null))
        assertTrue(prefs.getBoolean("login", false))
        assertEquals("60", prefs.getString("servicetime", null))
        assertEquals(app.generate_expirystring(), activity.statustextview.text.toString())
        assertTrue(app.generate_expirystring().contains(prefs.getString("pinexpirydata", null)!!))

        val pin = stored("user_pins", "111111111")
        // The app writes IS_ACTIVE back as the number 2, not the string "2".
        assertEquals(2, pin["IS_ACTIVE"])
        // The expected value is derived the same way the app derives it, from the searial_no
        // resource.
        assertEquals(app.UniqueDeviceId(app.getString(R.string.searial_no)), pin["DEVICE_UNIQUE_NO"])
        assertEquals("token-1", pin["FCM_ID"])
        assertEquals(app.getString(R.string.os_type), pin["MOBILE_OS_ID"])
        // The HUD's progress stops at 100 and is not posted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // A zero next-task time means nothing is left scheduled after 4 seconds.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun refusalsShowTheirDialogAndEnableTheButton() {
        // A sub-reseller (USER_TYPE_ID 5) passes only under this build's reseller.
        put("reseller_users", "SUB", "BKP_VPN_GROUP_ID" to "G2", "USER_TYPE_ID" to "5", "RESELLER_ADMIN_ID" to reseller)
        // A sub-reseller whose admin is not this build's reseller, so its PIN 200000001 is refused
        // as invalid.
        put("reseller_users", "OTHER", "BKP_VPN_GROUP_ID" to "G1", "USER_TYPE_ID" to "5", "RESELLER_ADMIN_ID" to "ELSE")
        put("BKP_VPN_GROUP_MASTER", "G2", "GROUP_VPN_IDS" to "S2")
        put("user_pins", "200000001", "RESELLER_USER_ID" to "OTHER", "IS_ACTIVE" to "2")
        // IS_ACTIVE "0" means not active, "3" expired, and "2" with someone else's device number
        // already in use.
        put("user_pins", "200000002", "RESELLER_USER_ID" to reseller, "IS_ACTIVE" to "0")
        put("user_pins", "200000003", "RESELLER_USER_ID" to reseller, "IS_ACTIVE" to "3")
        put("user_pins", "200000004", "RESELLER_USER_ID" to reseller, "IS_ACTIVE" to "2", "DEVICE_UNIQUE_NO" to "another")
        // SUB's group G2 holds only S2; for this PIN the test expects the 403 dialog, reached
        // after the device is bound.
        put("user_pins", "200000005", "RESELLER_USER_ID" to "SUB", "IS_ACTIVE" to "2")

        val activity = openLogin()
        for ((pin, message) in listOf(
            "999999999" to "Invalid PIN (999999999). Please contact service provider",
            "200000001" to "Invalid PIN (200000001). Please contact service provider",
            "200000002" to "PIN is not active (200000002). Please contact service provider",
            "200000003" to "Pin Expired, Please contact your provider to recharge Pin",
            "200000004" to "Pin already in use (200000004). Please contact service provider",
            "200000005" to "403: Please contact service provider"
        )) {
            enterPin(activity, pin)
            // The PIN is the assertion message, so a failure names which PIN broke.
            assertEquals(pin, message, latestDialogMessage())
            // After each refusal the button is enabled again, so the next PIN can be tried in the
            // same activity.
            assertTrue(pin, activity.btnenter.isEnabled)
        }
        assertNull(nextStartedClass())
        // The sub-reseller's unbound PIN was bound to this device on the way.
        assertEquals(app.UniqueDeviceId(app.getString(R.string.searial_no)), stored("user_pins", "200000005")["DEVICE_UNIQUE_NO"])
    }
}
