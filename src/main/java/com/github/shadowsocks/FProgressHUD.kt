package com.github.shadowsocks

import android.app.ProgressDialog
import android.content.Context

// LoginActivity's progress window: a label and a determinate progress from 0 to the max.
@Suppress("DEPRECATION")
class FProgressHUD private constructor(context: Context) {

    enum class Style { PIE_DETERMINATE }

    private val dialog = ProgressDialog(context)
    private var autoDismiss = true

    val isShowing: Boolean
        get() = dialog.isShowing

    fun setStyle(style: Style) = apply {
        when (style) {
            Style.PIE_DETERMINATE -> dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }
    }

    fun setAutoDismiss(autoDismiss: Boolean) = apply { this.autoDismiss = autoDismiss }

    fun setLabel(label: String) = apply { dialog.setMessage(label) }

    fun setMaxProgress(maxProgress: Int) = apply { dialog.max = maxProgress }

    // With auto-dismiss on, the window closes itself when the progress reaches the max.
    fun setProgress(progress: Int) = apply {
        dialog.progress = progress
        if (autoDismiss && progress >= dialog.max) dismiss()
    }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    companion object {
        fun create(context: Context) = FProgressHUD(context)
    }
}
