/*
 * Displays one app as a horizontal row: the constructors inflate AppItemsBinding into it, and
 * setData loads the icon, sets the name and binds a click to openGooglePlay.
 */
package com.obravik.app

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import com.obravik.app.databinding.AppItemsBinding
import com.obravik.model.AppModel
import com.obravik.utils.openGooglePlay

class AppView : LinearLayout {

    private lateinit var binding: AppItemsBinding

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // attachToRoot is true, so the inflated children join this LinearLayout directly instead
        // of sitting in an extra wrapper.
        binding = AppItemsBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setData(app: AppModel) {
        if (!TextUtils.isEmpty(app.icon)) {
            Picasso.get().load(app.icon).into(binding.ivIcon)
        }
        binding.tvName.text = app.name

        // store is read only when the row is clicked, so a null store throws at click time, not
        // inside setData.
        setOnClickListener { openGooglePlay(context, app.store!!) }
    }
}
