/*
 * Bottom sheet that offers the one-time product PaymentManager loaded when billing connected. With
 * no product it shows the empty page and hides the buy button. Otherwise it shows one read-only
 * plan row and starts the purchase from the button.
 */
package com.obravik.payment

import android.os.Bundle
import androidx.core.view.isVisible
import com.obravik.app.databinding.DialogSubscriptionBinding
import com.obravik.base.BaseBottomSheetDialog
import com.obravik.utils.extension.touchEffect

/**
 * Sells the one-time remove-ads product, as SubscriptionDialogFragment does the plans.
 */
class InAppPurchaseDialogFragment : BaseBottomSheetDialog<DialogSubscriptionBinding>() {

    override fun onBindingCreated(savedInstanceState: Bundle?) {
        binding.ivBack.touchEffect { dismiss() }
        binding.tvRestore.apply {
            paint.isUnderlineText = true
            touchEffect { dismiss() }
        }
        val product = PaymentManager.instance.inAppProduct
        binding.btnPayment.isVisible = product != null
        // inAppProduct stays null until the store query succeeds, for example when billing never
        // connected; page 1 of the stack is then the empty state.
        if (product == null) {
            binding.stackLayout.showLayout(1)
            return
        }
        binding.stackLayout.showLayout(0)
        binding.tvSubTitle.text = product.description
        binding.insertPoint.addView(SubscriptionPlanView(requireContext()).apply {
            setData(product.name, product.oneTimePurchaseOfferDetails?.formattedPrice, null, null)
            viewOnly()
        })
        binding.btnPayment.touchEffect {
            // The sheet closes right after launching the flow. The result reaches the app through
            // PaymentManager's broadcast, not through this fragment.
            PaymentManager.instance.buyProduct(requireActivity(), product)
            dismiss()
        }
    }
}
