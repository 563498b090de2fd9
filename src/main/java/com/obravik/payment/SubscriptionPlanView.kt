/*
 * A plan card that inflates its own layout into this LinearLayout and fills the title, price,
 * period and optional discount text from setData. The card's selected state is mirrored onto its
 * radio icon, which viewOnly can hide for display-only use.
 */
package com.obravik.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.obravik.app.databinding.LayoutSubscriptionPlanBinding

class SubscriptionPlanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var binding: LayoutSubscriptionPlanBinding

    init {
        // Passing true attaches the inflated views directly as children of this card.
        binding = LayoutSubscriptionPlanBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setData(title: String?, price: String?, time: String?, discount: String?) {
        binding.apply {
            tvTitle.text = title
            tvPrice.text = price
            tvTime.text = time
            // A null or empty discount hides the label entirely; "10" becomes "10% off".
            if (!discount.isNullOrEmpty()) {
                tvDiscount.text = "$discount% off"
                tvDiscount.visibility = View.VISIBLE
            } else {
                tvDiscount.visibility = View.GONE
            }
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Keeps the radio icon in step with the card, so selection changes made by the dialog show
        // on the icon.
        binding.ivRadioBtn.isSelected = isSelected
    }

    fun viewOnly() {
        binding.ivRadioBtn.visibility = View.GONE
    }
}
