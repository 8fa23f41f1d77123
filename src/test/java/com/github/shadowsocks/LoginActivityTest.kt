/*
 * Robolectric tests that drive LoginActivity through its views and shadows. They cover the
 * date-time guard, the version label and 9-digit PIN limit, the show/hide toggle, local entry
 * errors, the shortcut for signed-in users and the update-result handling. The three top-level
 * helpers are shared with the other test files in this package. Preferences are written with
 * commit() so values are on disk before the activity reads them.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import com.belfonespecial.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Opens the PIN screen as a user does, with automatic date and time on (or off) in Settings.
fun openLogin(autoTime: Int = 1): LoginActivity {
    // The setting must be written before setup(), because the guard runs while the activity is
    // created; 0 turns automatic time off.
    Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.AUTO_TIME, autoTime)
    // setup() runs create, start and resume, so every onCreate check has already happened when the
    // activity is returned.
    return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
}

fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

/**
 * nextStartedActivity removes the intent it returns, so each call yields the next start, or null
 * once none are left.
 */
fun nextStartedClass() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun dateGuardStopsTheScreen() {
        val activity = openLogin(autoTime = 0)
        assertEquals("Please Enabled Automatic date&time in Settings.", latestDialogMessage())
        // An empty version label shows that the guard stopped setup before the screen was filled
        // in.
        assertEquals("", activity.findViewById<TextView>(R.id.vrsion).text.toString())
    }

    @Test
    fun pinScreenShowsVersionLimitAndSavedPin() {
        app.getApp_preference()!!.edit().putString("pin", "123456789").commit()
        val activity = openLogin()
        assertEquals("Version : 3.4", activity.findViewById<TextView>(R.id.vrsion).text.toString())
        assertEquals("123456789", activity.editpin.text.toString())
        // The cursor sits after the ninth digit of the saved PIN.
        assertEquals(9, activity.editpin.selectionStart)
        activity.editpin.setText("1234567890")
        // Ten digits are cut back to nine, so the field holds at most 9 characters.
        assertEquals("123456789", activity.editpin.text.toString())
    }

    @Test
    fun showHideTogglesThePin() {
        val activity = openLogin()
        activity.editpin.setText("12345")
        // The cursor is moved to 0 first, so the later check proves the toggle puts it back at the
        // end (5 for "12345").
        activity.editpin.setSelection(0)
        activity.showpwd.performClick()
        assertTrue(activity.editpin.transformationMethod is HideReturnsTransformationMethod)
        // createdFromResId tells which drawable was set as the button background.
        assertEquals(R.drawable.ic_visible, shadowOf(activity.showpwd.background).createdFromResId)
        assertEquals(5, activity.editpin.selectionStart)
        activity.editpin.setSelection(0)
        activity.showpwd.performClick()
        assertTrue(activity.editpin.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_hidden, shadowOf(activity.showpwd.background).createdFromResId)
        assertEquals(5, activity.editpin.selectionStart)
    }

    @Test
    fun pinEntryErrors() {
        val activity = openLogin()
        val status = activity.statustextview
        activity.btnenter.performClick()
        assertEquals("Please Enter PIN", status.text.toString())
        // Local errors appear in red on the status line, not in a dialog.
        assertEquals(Color.RED, status.currentTextColor)
        activity.editpin.setText("1234")
        activity.btnenter.performClick()
        assertEquals("Pin Must Be 9 Digits", status.text.toString())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, IsNetworkAvailable returns false, so a well-formed PIN is
        // stopped before any lookup.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.editpin.setText("123456789")
        activity.btnenter.performClick()
        assertEquals(app.getString(R.string.offline), latestDialogMessage())
        // The button stays enabled, so the user can retry.
        assertTrue(activity.btnenter.isEnabled)
    }

    @Test
    fun returningUserOpensMainScreen() {
        app.getApp_preference()!!.edit().putBoolean("login", true).commit()
        // With login true the activity finishes itself during setup and starts the main screen.
        assertTrue(openLogin().isFinishing)
        assertEquals(MainActivity::class.java.name, nextStartedClass())

        // The saved pin, re-entered after a reset-free logout, needs no lookup: Firestore is empty.
        app.getApp_preference()!!.edit().putBoolean("login", false).putString("pin", "123456789").commit()
        val activity = openLogin()
        assertFalse(activity.isFinishing)
        activity.btnenter.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStartedClass())
    }

    @Test
    fun cancelledUpdateShowsTheUpdateDialog() {
        val activity = openLogin()
        // Neither request 112 with RESULT_OK nor request 111 cancelled shows anything; only a
        // cancelled 112 brings up the update dialog.
        shadowOf(activity).callOnActivityResult(112, Activity.RESULT_OK, null)
        shadowOf(activity).callOnActivityResult(111, Activity.RESULT_CANCELED, null)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(activity).callOnActivityResult(112, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.app_update), latestDialogMessage())
    }
}
