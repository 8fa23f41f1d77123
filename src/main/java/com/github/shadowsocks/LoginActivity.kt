/*
 * Gates entry to MainActivity behind a nine-digit PIN that is checked against Firestore. onCreate
 * stops early unless automatic time is on, then starts an immediate Play update check and wires
 * the show-PIN and enter buttons. It jumps straight to MainActivity when stored preferences
 * already mark a session. Pressing enter either reuses the cached PIN or calls VerifyMyPIN, which
 * reads the PIN document and then the reseller document before handing off to security_check.
 * security_check applies the PIN's IS_ACTIVE state, binds the device, collects the group's servers
 * through parallel lookups, stores everything in preferences and opens MainActivity, while every
 * failure branch dismisses the HUD and re-enables the enter button.
 */
package com.github.shadowsocks

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.belfonespecial.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.firestore.DocumentSnapshot
import com.kaopiz.kprogresshud.KProgressHUD
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Serves both as the input cap and as the exact required length, so an 8-digit entry fails
     * with "Pin Must Be 9 Digits".
     */
    private val MAX_LENGTH = 9
    lateinit var showpwd:android.widget.Button
    lateinit var editpin:android.widget.EditText
    lateinit var btnenter:android.widget.Button
    lateinit var hud:KProgressHUD
    lateinit var statustextview:TextView
    private lateinit var versionno: TextView
    lateinit var appclass:App
    /**
     * Tracks whether the PIN is shown as plain text; only the showpwd listener changes it, and it
     * starts false so the first tap reveals the PIN.
     */
    var isvisible = false
    lateinit var appUpdateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the light theme before super.onCreate so the layout is inflated in day mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        appclass=applicationContext as App

        // Returning here skips all view wiring, so the buttons get no listeners and lateinit
        // fields such as hud stay unset; onStart repeats the same check whenever the screen
        // becomes visible.
        if(! isTimeAutomatic(this)){
            appclass.invalid_Datedailog(this, "Please Enabled Automatic date&time in Settings.")
            return
        }
        Log.v("androidID", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        getIntent().hasExtra("fromlogin")
        // The update check runs asynchronously and does not block the rest of onCreate; its
        // listener reacts only to UPDATE_AVAILABLE.
        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Checks whether an app update is available.
        val appUpdateInfoTask = appUpdateManager!!.getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // For a flexible update, use AppUpdateType.FLEXIBLE
                try {
                    // Request code 112 must stay equal to the value onActivityResult compares
                    // against, or a declined update would go unnoticed.
                    appUpdateManager?.startUpdateFlowForResult(
                        appUpdateInfo, AppUpdateType.IMMEDIATE,
                        this,
                        112
                    )

                } catch (e: IntentSender.SendIntentException) {
                    // A failed launch of the update flow is only logged, and login continues
                    // normally.
                    e.printStackTrace()
                }
            }
        }
        // PIE_DETERMINATE lets simulateProgressUpdate drive the percentage, and with auto-dismiss
        // off the HUD stays up at 100% until a branch dismisses it explicitly.
        hud = KProgressHUD.create(this).apply {
            setStyle(KProgressHUD.Style.PIE_DETERMINATE)
            setAutoDismiss(false)
            setLabel("Please wait")
        }


        statustextview=findViewById(R.id.status)
        versionno=findViewById(R.id.vrsion)
        editpin=findViewById(R.id.edit_pin)
        btnenter=findViewById(R.id.btn_connect)
        showpwd=findViewById(R.id.btn_pwd)
        versionno?.setText("Version : " + "3.4")

        // Because typing stops at MAX_LENGTH, the only length error the enter button can meet is a
        // PIN that is too short.
        editpin?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_LENGTH))

        showpwd?.setOnClickListener(View.OnClickListener {
            if (isvisible) {
                // hide password
                editpin?.transformationMethod = PasswordTransformationMethod.getInstance()
                showpwd?.setBackgroundResource(R.drawable.ic_hidden)
                isvisible = false

                // move cursor to the end
                if (editpin?.getText() != null) editpin?.getText()?.length?.let { it1 ->
                    editpin?.setSelection(
                        it1
                    )
                }
            } else {
                editpin.transformationMethod = HideReturnsTransformationMethod.getInstance()
                showpwd.setBackgroundResource(R.drawable.ic_visible)
                isvisible = true
                editpin.setSelection(editpin.text.length)
            }

        })

        // Checks run in order: empty field, too short, then network; each of the first two writes
        // a red message and returns before the HUD or network is touched.
        btnenter.setOnClickListener(View.OnClickListener {
            if(editpin.getText().toString().length==0)
            {
                statustextview.setTextColor(Color.RED)
                statustextview.setText("Please Enter PIN")
                return@OnClickListener
            }
            else if(editpin.getText().toString().length < MAX_LENGTH)
            {
                statustextview.setTextColor(Color.RED)
                statustextview.setText("Pin Must Be "+MAX_LENGTH+" Digits")
                return@OnClickListener
            }

            // When offline, only the offline dialog is shown at the else branch; the HUD and
            // button are left untouched.
            if(appclass.IsNetworkAvailable(this)!!)
            {

                hud.show()
                simulateProgressUpdate()


            // The button stays disabled for the whole verification; each failure branch in
            // VerifyMyPIN and security_check turns it back on.
            btnenter.setEnabled(false)
            statustextview.setTextColor(resources.getColor(R.color.colorPrimary))
            statustextview.setText("Verifying Pin...")


            // With no stored PIN, or a typed PIN that differs from the stored one
            // (case-insensitive), the PIN is verified online; with a matching PIN the login and
            // resetlogin flags decide whether to skip verification.
            if(appclass.getApp_preference()!!.getString("pin",null)==null)
            {
                VerifyMyPIN(editpin.getText().toString())
            }
            else if (!editpin.getText().toString().equals (appclass.getApp_preference()!!.getString("pin", ""), ignoreCase = true)) {
                VerifyMyPIN(editpin.getText().toString())

            }
                    else {
                // Only when both flags are false does a matching cached PIN open MainActivity
                // without any Firestore call; for example stored "123456789", typed the same,
                // login true, goes to VerifyMyPIN instead.
                if(appclass.getApp_preference()!!.getBoolean("login", false)==false && appclass.getApp_preference()!!.getBoolean("resetlogin", false)==false) {

                    hud.dismiss()
                    val i = Intent(this@LoginActivity, MainActivity::class.java)

                    startActivity(i)
                    finish()
                }
                else {
                    VerifyMyPIN(editpin.getText().toString())
                }
            }
            }
            else{
                appclass.invalid_pindailog(this,resources.getString(R.string.offline))

            }
        })

        // Runs after the listeners are set; finish() does not stop the lines below, so the PIN
        // field is still filled before the activity closes.
        if(appclass.getApp_preference()!!.getBoolean("vpn", false)==true || appclass.getApp_preference()!!.getBoolean("login", false)==true)
        {
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()
        }

        // Prefills the last stored PIN, or an empty string, and puts the cursor after it.
        editpin.setText(appclass.getApp_preference()!!.getString("pin", ""))
        editpin.setSelection(editpin.length())
    }

    /**
     * Fakes progress: the first step fires after 50 ms and each later step after 30 ms, so 0 to
     * 100 takes about 50 + 99 × 30 ≈ 3 seconds and then stops; each call starts its own counter on
     * the shared HUD.
     */
    private fun simulateProgressUpdate() {
        hud?.setMaxProgress(100)
        // The no-argument Handler binds to the calling thread's looper, which here is the main
        // thread because the caller is a click listener.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            private var currentProgress = 0
            override fun run() {
                ++currentProgress
                hud?.setProgress(currentProgress)
                // spin this runnable again if we've not reached 100%.
                if (currentProgress < 100) {
                    handler.postDelayed(this, 30)
                } else {
                    currentProgress = 0
                }
            }
        }, 50)
    }

    /**
     * Entry to the online check: the PIN is used directly as the user_pins document ID, and the
     * result flows on to a reseller lookup and then to security_check.
     */
    private fun VerifyMyPIN(strpin:String)
    {
        // Makes sure the HUD is visible even when the call is reached after it was dismissed.
        if(hud!=null)
        {
        if (hud?.isShowing==false)
            {
                hud?.show()
            }
        }

        // A missing document yields null data and the "Invalid PIN" branch; a failed read shows
        // the "401(e)" dialog instead.
        appclass.getFirestore()?.collection("user_pins")!!.document(strpin)
            .get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot?> { task ->
                if (task.isSuccessful) {
                    val document = task.result!!
                    System.out.println(document.data)
                    if (document.data != null) {
                        val pininfo = document.data!!
                        // toString on a missing field gives the text "null", which would then be
                        // used as the reseller document ID.
                        val resellerid = pininfo["RESELLER_USER_ID"].toString()

                        appclass.getFirestore()?.collection("reseller_users")!!.document(resellerid)
                            .get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot?> { task1 ->
                                if (task1.isSuccessful) {
                                    val document = task1.result!!

                                    // The VPN group passed on comes from the reseller document,
                                    // not from the PIN document.
                                    val vpnGroupId = document.data!!["BKP_VPN_GROUP_ID"].toString()


                                    val adminid = document.data!!["RESELLER_ADMIN_ID"].toString()
                                    val typeid = document.data!!["USER_TYPE_ID"].toString()
                                    // A PIN whose reseller equals the app's reseller_id resource
                                    // is accepted directly; otherwise the reseller needs
                                    // USER_TYPE_ID "5" and a RESELLER_ADMIN_ID equal to
                                    // reseller_id, and anything else shows "Invalid PIN".
                                    if(!resources.getString(R.string.reseller_id).equals(resellerid, true))
                                    {
                                        if(typeid.equals("5", true))
                                        {
                                            if(resources.getString(R.string.reseller_id).equals(adminid, true))
                                            {

                                                security_check(pininfo, strpin, vpnGroupId)
                                            }
                                            else
                                            {
                                                if(hud?.isShowing==true)hud?.dismiss()
                                                val strerror = String.format("Invalid PIN (%s). Please contact service provider",strpin)
                                                appclass.invalid_pindailog(this@LoginActivity,strerror)
                                                btnenter.setEnabled(true)
                                                statustextview.setText("")
                                            }

                                        }
                                        else
                                        {
                                            if(hud?.isShowing==true)hud?.dismiss()
                                            val strerror = String.format("Invalid PIN (%s). Please contact service provider",strpin)
                                            appclass.invalid_pindailog(this@LoginActivity,strerror)
                                            btnenter.setEnabled(true)
                                            statustextview.setText("")
                                        }

                                    }
                                    else
                                    {

                                        security_check(pininfo, strpin, vpnGroupId)
                                    }



                                } else {

                                    // A failed reseller read shows a retry dialog and restores the
                                    // button and status text.
                                    if(hud?.isShowing==true)hud?.dismiss()
                                    appclass.invalid_pindailog(this,"Please Try Again!!")
                                    btnenter.setEnabled(true)
                                    statustextview.setText("")
                                }
                            })


                    } else {
                        if(hud?.isShowing==true)hud?.dismiss()
                        val strerror = String.format("Invalid PIN (%s). Please contact service provider",strpin)
                        appclass.invalid_pindailog(this@LoginActivity,strerror)
                        btnenter.setEnabled(true)
                        statustextview.setText("")
                    }
                } else {
                    if(hud?.isShowing==true)hud?.dismiss()
                    appclass.invalid_pindailog(this,"401(e):Please Contact Service Provider")
                    statustextview.setText("")
                    btnenter.setEnabled(true)
                    statustextview.setText("")
                }
            })
    }

    /**
     * Compares IS_ACTIVE as text, so a stored number 1 and a string "1" both match; 0 and 3 reject
     * and return, 1 activates, 2 binds or checks the device, and any other value goes straight on
     * to the server fetch.
     */
    fun security_check(
        pininfo: Map<String, Any>,
        strpin: String,
        vpnGroupId: String
    ) {

        if (pininfo["IS_ACTIVE"].toString().equals("0", true)) {
            if (hud?.isShowing == true) hud?.dismiss()

            val strerror = String.format("PIN is not active (%s). Please contact service provider",strpin)
            appclass.invalid_pindailog(this,strerror)
            btnenter.setEnabled(true)
            statustextview.setText("")
            return
        }
        if(pininfo["IS_ACTIVE"].toString().equals("3", true))
        {
            //expired

            if(hud?.isShowing==true)hud?.dismiss()
            appclass.invalid_pindailog(this,"Pin Expired, Please contact your provider to recharge Pin")

            btnenter.setEnabled(true)
            statustextview.setText("")
            return
        }
        else if(pininfo["IS_ACTIVE"].toString().equals("1", true))
        {
            //Active
            val update: MutableMap<String, Any?> = HashMap()
            // The first activation writes the device ID, activation date, push token, expiry,
            // state 2 and OS type; the update is not awaited, and the server fetch below starts at
            // once.
            update["DEVICE_UNIQUE_NO"]=appclass.UniqueDeviceId(resources.getString(R.string.searial_no))
            update["PIN_ACTIVATE_DATE"]=appclass.getcurrentDate()
            update["FCM_ID"]=appclass.getApp_preference()!!.getString("TokenID","")
            // A PIN counts as demo when its lower-cased PIN_TAG contains "demo", for example
            // "Demo-Trial"; the same rule chooses the stored expiry later on.
            if(pininfo["PIN_TAG"].toString().toLowerCase().contains("demo"))
            {
                update["PIN_EXPIRE_DATE"]=appclass.getDemoDate()
            }
            else
            {
                update["PIN_EXPIRE_DATE"]=appclass.getExpiryDate()
            }

            // Written as the integer 2, which still matches the "2" comparisons later because
            // those use toString.
            update["IS_ACTIVE"]= 2
            update["MOBILE_OS_ID"]=resources.getString(R.string.os_type)




            appclass.getFirestore()?.collection("user_pins")!!.document(strpin)
                .update(update)

        }
        else if(pininfo["IS_ACTIVE"].toString() == "2" && pininfo["DEVICE_UNIQUE_NO"]==null)
        {

            // In state 2 with no bound device, the current device and token are recorded without
            // changing any dates.
            val update: MutableMap<String, Any?> = HashMap()
            update["FCM_ID"]=appclass.getApp_preference()!!.getString("TokenID","")
            update["DEVICE_UNIQUE_NO"]=appclass.UniqueDeviceId(resources.getString(R.string.searial_no))
            appclass.getFirestore()?.collection("user_pins")!!.document(strpin)
                .update(update)
        }

        else if(pininfo["IS_ACTIVE"].toString() == "2" )
        {

            // A device ID that differs from the bound one rejects the PIN as already in use; a
            // match falls through to the server fetch.
            if(!appclass.UniqueDeviceId(resources.getString(R.string.searial_no))!!.equals(pininfo[ "DEVICE_UNIQUE_NO"]))
            {
                if(hud?.isShowing==true)hud?.dismiss()
                val strerror = String.format("Pin already in use (%s). Please contact service provider",strpin)
                appclass.invalid_pindailog(this,strerror)
                btnenter.setEnabled(true)
                statustextview.setText("")
                return
            }
        }
        // GROUP_VPN_IDS is read as a comma-separated list of server document IDs, so "s1,s2,s3"
        // starts three lookups; the parts are not trimmed, so a space after a comma stays in the
        // ID.
        appclass.getFirestore()?.collection("BKP_VPN_GROUP_MASTER")!!
            .document(vpnGroupId).get().addOnCompleteListener(
                OnCompleteListener<DocumentSnapshot?> { task ->
                    if (task.isSuccessful) {
                        val document = task.result!!
                        val groupVpnIds=document.data!!["GROUP_VPN_IDS"]
                        System.out.println(groupVpnIds)
                        val vpnids=groupVpnIds.toString()
                        val vpnGroupArray = vpnids.split(",")
                        // counts finished server lookups, shared by all callbacks
                        val endloopindex = intArrayOf(0)
                        // Entries are added in the order the lookups finish, not in the order of
                        // the group list.
                        val vpnarray=JSONArray()
                        for (vpnindex in vpnGroupArray.indices) {
                            println("Vpnindex : $vpnindex")
                            appclass.getFirestore()?.collection("bkp_vpn_servers")!!
                                .document(vpnGroupArray[vpnindex]).get().addOnCompleteListener(
                                OnCompleteListener<DocumentSnapshot?> { task ->
                                    endloopindex[0] = endloopindex[0] +1
                                    if (task.isSuccessful) {
                                        val servers = task.result!!
                                        try {
                                            if (servers.data != null) {
                                                // Only servers whose VPN_IS_ACTIVE text equals "4"
                                                // are kept; other servers are skipped but still
                                                // counted as finished.
                                                if (servers.data!!["VPN_IS_ACTIVE"].toString()
                                                        .equals("4")
                                                ) {
                                                    // Copies the connection fields into one JSON entry
                                                    // per server; org.json drops a key whose value is
                                                    // null, so missing fields are left out.
                                                    val vpninfo = JSONObject()
                                                    val serverdata = servers.data
                                                    vpninfo.put(
                                                        "SERVER_IP",
                                                        serverdata!!["SERVER_IP"]
                                                    )
                                                    vpninfo.put(
                                                        "USER_NAME",
                                                        serverdata["USER_NAME"]
                                                    )
                                                    vpninfo.put(
                                                        "PWD",
                                                        serverdata["PWD"]
                                                    )

                                                    vpninfo.put(
                                                        "USER_ID",
                                                        serverdata["USER_ID"]
                                                    )

                                                    vpninfo.put("ALIAS", serverdata["ALIAS"])
                                                    vpninfo.put(
                                                        "SERVER_USER",
                                                        serverdata["SERVER_USER"]
                                                    )
                                                    vpninfo.put(
                                                        "SERVER_PWD",
                                                        serverdata["SERVER_PWD"]
                                                    )

                                                    vpninfo.put(
                                                        "SERVER_PORT",
                                                        serverdata["SERVER_PORT"]
                                                    )
                                                    vpnarray.put(vpninfo)
                                                }
                                            }
                                        } catch (ex: Exception) {
                                            // A failure while building one entry is logged, and
                                            // the completion check below still runs because it
                                            // sits after the try block.
                                            ex.printStackTrace()
                                        }
                                        // Whichever successful callback brings the counter up to
                                        // the list size does the final step; with three IDs, the
                                        // third callback to finish runs it, and failed lookups
                                        // take the else branch without checking this.
                                        if (endloopindex[0] == vpnGroupArray.size) {

                                            // If no server passed the filter, login fails with the
                                            // "403" dialog.
                                            if(vpnarray.length()>0)
                                            {
                                                // pininfo is the snapshot read before the activation
                                                // update, so when it lacks PIN_EXPIRE_DATE the
                                                // expiry is computed locally with the same demo or
                                                // standard rule.
                                                val editor = appclass.getApp_preference()!!.edit()
                                                editor.putString("serverdetails", vpnarray.toString())
                                                editor.putString("pin", strpin)
                                                if(pininfo["PIN_TAG"].toString().toLowerCase().contains("demo"))
                                                {
                                                    if(pininfo["PIN_EXPIRE_DATE"]==null)
                                                    {
                                                        editor.putString("pinexpirydata", appclass.getDemoDate())
                                                    }
                                                    else{
                                                        editor.putString("pinexpirydata", pininfo["PIN_EXPIRE_DATE"].toString())
                                                    }

                                                }
                                                else
                                                {
                                                    if(pininfo["PIN_EXPIRE_DATE"]==null)
                                                    {
                                                        editor.putString("pinexpirydata", appclass.getExpiryDate())
                                                    }
                                                    else{
                                                        editor.putString("pinexpirydata", pininfo["PIN_EXPIRE_DATE"].toString())
                                                    }

                                                }
                                                // Setting login and clearing resetlogin makes the
                                                // next launch skip straight to MainActivity in
                                                // onCreate; commit writes synchronously, so the
                                                // values are saved before MainActivity starts.
                                                editor.putBoolean("login", true)
                                                editor.putBoolean("resetlogin", false)
                                                editor.commit()

                                                // Reads the application document named by the app_id
                                                // resource; its TIME_LIMIT is saved as servicetime,
                                                // and MainActivity opens only when that document
                                                // exists.
                                                appclass.getFirestore()?.collection("applications")!!.document(resources.getString(R.string.app_id)).get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot?>{ task ->

                                                    if (task.isSuccessful) {

                                                        if (task.result!!.data != null) {
                                                            val result = task.result!!.data
                                                            val timelimit= result!!["TIME_LIMIT"].toString()
                                                            appclass.getApp_preference()!!.edit().putString("servicetime", timelimit).commit()
                                                            if (hud?.isShowing == true) hud?.dismiss()
                                                            // Shows the expiry text from generate_expirystring
                                                            // just before leaving.
                                                            statustextview.setText(appclass.generate_expirystring())
                                                            val i = Intent(this@LoginActivity, MainActivity::class.java)
                                                            startActivity(i)
                                                            finish()

                                                        }
                                                    }

                                                })
                                            }
                                            else{
                                                if (hud?.isShowing == true) hud?.dismiss()
                                                appclass.invalid_pindailog(this,"403: Please contact service provider")
                                                statustextview.setText("")
                                                btnenter.setEnabled(true)
                                            }


                                        }
                                    } else {
                                        // A failed server read shows the same "403" dialog; each
                                        // failing callback shows it again, so several failures
                                        // raise several dialogs.
                                        if (hud?.isShowing==true) hud?.dismiss()
                                        appclass.invalid_pindailog(this,"403: Please contact service provider")
                                        statustextview.setText("")
                                        btnenter.setEnabled(true)
                                    }
                                })
                        }
                    }
                }
            )
    }

    companion object {
        /**
         * Reads Global.AUTO_TIME on API 17 and newer and System.AUTO_TIME on older versions; an
         * unset value defaults to 0 and counts as off.
         */
        fun isTimeAutomatic(c: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Settings.Global.getInt(c.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
            } else {
                Settings.System.getInt(c.contentResolver, Settings.System.AUTO_TIME, 0) == 1
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, for example coming back from Settings, so
        // turning automatic time off later brings the dialog back.
        if (! isTimeAutomatic( this)) {
            appclass.invalid_Datedailog(this, "Please Enabled Automatic date&time in Settings.")
            return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK from the immediate update flow, such as a cancel, shows
        // the update dialog.
        if (requestCode == 112) {
            if (resultCode != RESULT_OK) {
                // update flow was not completed
                appclass.update_Appdailog(this, resources.getString(R.string.app_update))
            }

        }
    }
}
