// Stand-in for Kaopiz's KProgressHUD library, which no registry here serves: a horizontal
// ProgressDialog with only the calls that LoginActivity makes.
package com.kaopiz.kprogresshud

import android.app.ProgressDialog
import android.content.Context

@Suppress("DEPRECATION")
class KProgressHUD private constructor(context: Context) {

    enum class Style { PIE_DETERMINATE }

    private val dialog = ProgressDialog(context)
    private var autoDismiss = true

    val isShowing: Boolean
        get() = dialog.isShowing

    fun setStyle(style: Style) = apply {
        when (style) {
            // Shows a horizontal bar in a ProgressDialog, where KProgressHUD draws a pie.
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
        fun create(context: Context) = KProgressHUD(context)
    }
}
