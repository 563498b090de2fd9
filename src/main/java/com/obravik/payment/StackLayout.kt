package com.obravik.payment

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.core.view.isVisible

/**
 * Shows one child at a time; in dialog_subscription 0 is the plan list, 1 the empty state.
 */
class StackLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun showLayout(index: Int) {
        children.forEachIndexed { i, child -> child.isVisible = i == index }
    }
}
