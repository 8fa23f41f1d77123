/*
 * Handles Firebase Cloud Messaging callbacks for the App application object. onNewToken stores
 * each new registration token under "TokenID" in the app's shared preferences. onMessageReceived
 * reads the "bulk_type" data field and, for "0" or "1", clears the stored session flags and server
 * details, then calls ForceFullyReset on instanceMain if it is set. Both callbacks need
 * applicationContext to be an App with a non-null app_preference, or the cast or the !! throws.
 */
package com.github.shadowsocks

import android.util.Log
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseInstanceIdService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * Assigned at the start of each callback and only read inside that same callback.
     */
    private var app_class: App? = null

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, token)
        app_class  = applicationContext as App
        val app_preference = app_class!!.app_preference!!
        val  editor = app_preference.edit()
        editor.putString("TokenID",token)
        editor.apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "Got Notification")
        Log.d(TAG, remoteMessage.toString())
        app_class  = applicationContext as App

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {

            // equals on a nullable String with ignoreCase is used here: a missing "bulk_type" key
            // gives null, which matches neither "0" nor "1", so such a message changes nothing.
            if (remoteMessage.data["bulk_type"].equals("0", true)) {
                val app_preference = app_class !!.app_preference!!
                val  editor = app_preference.edit()
                editor.putBoolean("vpn", false)
                editor.putBoolean("login", false)
                editor.putBoolean("resetlogin", true)
                editor.putInt("reset", 1)
                // Only bulk_type "0" clears the stored "pin"; the "1" branch below keeps it and
                // otherwise writes the same values.
                editor.putString("pin", "")
                editor.putString("serverdetails", "")
                // apply saves to disk asynchronously, but the in-memory preferences already hold
                // the new values when ForceFullyReset runs next.
                editor.apply()
                // When instanceMain is null, the reset call is skipped and only the preference
                // changes take effect.
                if (app_class!!.instanceMain != null)
                    app_class!!.instanceMain!!.ForceFullyReset()
            }else if ((remoteMessage.data["bulk_type"].equals("1", true))){
                val app_preference = app_class !!.app_preference!!
                val  editor = app_preference.edit()
                editor.putBoolean("vpn", false)
                editor.putBoolean("login", false)
                editor.putBoolean("resetlogin", true)
                editor.putInt("reset", 1)
                editor.putString("serverdetails", "")
                editor.apply()
                if (app_class!!.instanceMain != null)
                app_class!!.instanceMain!!.ForceFullyReset()
            }
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
