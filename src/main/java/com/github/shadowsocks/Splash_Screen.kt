/*
 * Shows a full-screen splash layout in light mode, then after about 900 ms on a background thread
 * opens LoginActivity and finishes itself.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.belfonespecial.R

class Splash_Screen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that the forced light mode is already in place when this
        // activity is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash__screen)
        object : Thread() {
            override fun run() {
                try {
                    sleep(900)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } finally {
                    startActivity(Intent(this@Splash_Screen, LoginActivity::class.java))
                    finish()
                }
            }
        }.start()
    }
}
