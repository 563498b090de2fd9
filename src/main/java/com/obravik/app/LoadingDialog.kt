package com.obravik.app

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * Modal progress dialog: show() and dismiss().
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
