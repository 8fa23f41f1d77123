/*
 * Holds process-wide state and helpers for the screens and services. onCreate opens the private
 * "app_preference" store, and generate_expirystring throws if called before that. All three dialog
 * methods route to one OK-only AlertDialog on the caller's activity. Dates are built from the
 * current clock plus a day offset. MainActivity keeps instanceMain pointing at itself while it
 * lives.
 */
package com.github.shadowsocks

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.provider.Settings
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

class App : Application() {

    // The app's one store, which getApp_preference() hands on.
    @JvmField
    var app_preference: SharedPreferences? = null

    // The open MainActivity, or null when none is open.
    var instanceMain: MainActivity? = null

    override fun onCreate() {
        super.onCreate()
        // This is the only place the field is set, so reads before onCreate see null.
        app_preference = getSharedPreferences("app_preference", Context.MODE_PRIVATE)
    }

    fun getApp_preference(): SharedPreferences? = app_preference

    fun getFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()

    @Suppress("DEPRECATION")
    fun IsNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which is not equal to true, so the method
        // returns false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun invalid_pindailog(activity: Activity, message: String) = showDialog(activity, message)

    fun invalid_Datedailog(activity: Activity, message: String) = showDialog(activity, message)

    fun update_Appdailog(activity: Activity, message: String) = showDialog(activity, message)

    private fun showDialog(activity: Activity, message: String) {
        // The button has no listener, so OK only closes the dialog.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    // The same id on every call on one device, another on another device.
    fun UniqueDeviceId(serial: String): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A name-based UUID, so equal androidId and serial strings always give the same id.
        return UUID.nameUUIDFromBytes((androidId + serial).toByteArray()).toString()
    }

    fun getcurrentDate(): String = dateAfterDays(0)

    // A demo PIN runs for 1 day, a full PIN for 30 days.
    fun getDemoDate(): String = dateAfterDays(1)

    fun getExpiryDate(): String = dateAfterDays(30)

    private fun dateAfterDays(days: Int): String {
        val calendar = Calendar.getInstance()
        // Adding to DAY_OF_YEAR rolls into the next month or year: 31 Dec plus 1 gives 1 Jan.
        calendar.add(Calendar.DAY_OF_YEAR, days)
        // Locale.US keeps the digits ASCII whatever the device language, and HH gives a 24-hour
        // clock.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.time)
    }

    fun generate_expirystring(): String =
        "PIN expires on " + app_preference!!.getString("pinexpirydata", "")
}
