/*
 * Shows a bottom sheet of subscription plans taken from PaymentManager. If a current plan exists,
 * it shows only that plan as a read-only card; otherwise it builds one selectable
 * SubscriptionPlanView for each entry in subscriptionList. Each card stores its ProductDetails in
 * its tag, so the pay button finds the selected card among insertPoint's children and passes that
 * tag to buyProduct. Plan ids are matched by substring to get the period label and the discount
 * percentage shown on each card.
 */
package com.obravik.payment

import android.os.Bundle
import androidx.core.view.children
import androidx.core.view.isVisible
import com.android.billingclient.api.ProductDetails
import com.intuit.sdp.R
import com.obravik.app.databinding.DialogSubscriptionBinding
import com.obravik.base.BaseBottomSheetDialog
import com.obravik.utils.LogUtil
import com.obravik.utils.extension.dimension
import com.obravik.utils.extension.isNullOrEmpty
import com.obravik.utils.extension.setMarginBottom
import com.obravik.utils.extension.touchEffect

class SubscriptionDialogFragment : BaseBottomSheetDialog<DialogSubscriptionBinding>() {
    /**
     * Read once when the fragment object is created, so it fixes the read-only or purchase layout
     * for this instance even if the plan changes while the dialog is open.
     */
    private val isSubscribed = PaymentManager.instance.currentPlan != null

    override fun onBindingCreated(savedInstanceState: Bundle?) {
        binding.btnPayment.isVisible = !isSubscribed
        binding.ivBack.touchEffect { dismiss() }
        if (isSubscribed) {
            binding.tvTitle.text = "Subscription"
            binding.tvSubTitle.text = "Thanks you for the support! Current your plan"
            // The price comes from the first offer's first pricing phase; if any link in that
            // chain is missing, the price is null rather than an error.
            PaymentManager.instance.currentPlan?.let { plan: ProductDetails ->
                binding.stackLayout.showLayout(0)
                SubscriptionPlanView(requireContext()).apply {
                    setData(
                        plan.name,
                        plan.subscriptionOfferDetails?.firstOrNull()
                            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice,
                        "/${getPlanName(plan.productId)}",
                        getDiscount(plan.productId)
                    )
                    tag = plan
                    // The radio icon is hidden and no touch handler is attached, so the current
                    // plan can't be selected or bought here.
                    viewOnly()
                }.also {
                    binding.insertPoint.addView(it)
                    it.setMarginBottom(requireContext().dimension(R.dimen._10sdp))
                }
            } ?: run {
                // Index 1 is shown whenever there is no plan to list.
                binding.stackLayout.showLayout(1)
            }
        } else {
            if (PaymentManager.instance.subscriptionList.isNullOrEmpty()) {
                binding.stackLayout.showLayout(1)
            } else {
                binding.stackLayout.showLayout(0)
                PaymentManager.instance.subscriptionList.forEach { item ->
                    SubscriptionPlanView(requireContext()).apply {
                        setData(
                            item.name,
                            item.subscriptionOfferDetails?.firstOrNull()
                                ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice,
                            "/${getPlanName(item.productId)}",
                            getDiscount(item.productId)
                        )
                        // The pay button reads this tag back as ProductDetails to know which
                        // product to buy.
                        tag = item
                    }.also {
                        binding.insertPoint.addView(it)
                        it.setMarginBottom(requireContext().dimension(R.dimen._10sdp))
                        // Single choice: clear every plan, then select the touched one
                        it.touchEffect {
                            binding.insertPoint.children.forEach {
                                (it as? SubscriptionPlanView)?.isSelected = false
                            }
                            it.isSelected = true
                        }
                    }
                }
                // If no card is selected, the find or cast gives null, so only a log entry is
                // written and the dialog stays open.
                binding.btnPayment.touchEffect {
                    (binding.insertPoint.children.find { (it as? SubscriptionPlanView)?.isSelected == true }
                        ?.tag as? ProductDetails)?.also { proDetail ->
                        PaymentManager.instance.buyProduct(requireActivity(), proDetail)
                        dismiss()
                    } ?: LogUtil.d("sub is null")
                }
            }
        }
        // Underlines the restore text; tapping it only dismisses the dialog.
        binding.tvRestore.apply {
            paint.isUnderlineText = true
            touchEffect {
                dismiss()
            }
        }
    }

    /**
     * Substrings are checked in order, so an id like "pro_month" gives "month", one containing
     * "semiannual" gives "6 months", and any other id falls through to "year".
     */
    private fun getPlanName(id: String) = when {
        id.contains("month") -> {
            "month"
        }

        id.contains("semiannual") -> {
            "6 months"
        }

        else -> {
            "year"
        }
    }

    // Discount percentage for the plan; monthly plans have none
    private fun getDiscount(id: String) = when {
        id.contains("month") -> {
            // A null discount makes SubscriptionPlanView hide its discount label.
            null
        }

        // Returned as a bare number; the card adds the suffix, so "3" shows as "3% off".
        id.contains("semiannual") -> {
            "3"
        }

        else -> {
            "10"
        }
    }
}
