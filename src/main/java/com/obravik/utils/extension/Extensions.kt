/*
 * Short Context helpers for strings, drawables, pixel dimensions and toasts, View helpers for a
 * pressed-state click effect and a bottom margin, and an emptiness check that accepts null.
 */
package com.obravik.utils.extension

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams

fun Context.string(@StringRes id: Int): String = getString(id)

fun Context.drawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

// Dimension in pixels
fun Context.dimension(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun Context.toast(text: String?) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * Click listener that dims the view while it is pressed.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.touchEffect(onClick: () -> Unit) {
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
            // ACTION_CANCEL also restores the alpha, so a press taken over by a scrolling parent
            // does not leave the view dimmed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
        }
        // Returning false leaves the event unconsumed, so the view still produces the click that
        // the listener below handles.
        false
    }
    setOnClickListener { onClick() }
}

/**
 * Throws if the view's layout params are not MarginLayoutParams.
 */
fun View.setMarginBottom(px: Int) = updateLayoutParams<ViewGroup.MarginLayoutParams> { bottomMargin = px }

/**
 * Declared on Collection, so it works for lists and sets alike; null counts as empty.
 */
fun <T> Collection<T>?.isNullOrEmpty(): Boolean = this == null || isEmpty()
