package com.obravik.utils

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.obravik.app.R
import com.obravik.app.databinding.DialogMessageBinding
import com.obravik.app.databinding.DialogYesNoMessageBinding
import com.obravik.base.BaseBottomSheetDialog
import com.obravik.payment.InAppPurchaseDialogFragment
import com.obravik.payment.PaymentManager
import com.obravik.payment.SubscriptionDialogFragment
import com.obravik.utils.extension.string
import com.obravik.utils.extension.toast
import com.obravik.utils.extension.touchEffect

object DialogUtil {

    fun Activity.somethingWentWrong() {
        showBottomDialog(title = string(R.string.something_went_wrong))
    }

    fun Activity.somethingWentWrongWithServer() {
        showBottomDialog(title = string(R.string.msg_can_not_connect_to_server))
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    /**
     Message Dialog
     */
    fun Activity.showBottomDialog(
        title: String? = null,
        message: String? = null,
        onOk: (() -> Unit)? = null,
        textOK: String = "OK",
        onDismiss: (() -> Unit)? = null
    ) {
        val binding =
            DialogMessageBinding.inflate(this.layoutInflater, null, false).apply {
                btnOK.text = textOK
                tvTitle.text = title ?: "Message"
                tvMessage.text = message ?: ""
            }
        BottomSheetDialog(this, R.style.BottomSheetDialogTheme).apply {
            setContentView(binding.root)
            // With the sheet not cancelable, only ivBack, OK or Cancel close it. onDismiss
            // therefore runs only from those handlers, after any button-specific callback.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()

            binding.ivBack.touchEffect {
                LogUtil.d()
                dismiss()
                onDismiss?.invoke()
            }
            binding.btnOK.setOnClickListener {
                LogUtil.d()
                dismiss()
                // Order is dismiss, then onOk, then onDismiss, so onDismiss always comes last.
                onOk?.invoke()
                onDismiss?.invoke()
            }
        }
    }

    /**
     Message Dialog
     (Buttons : OK / Cancel)
     */
    fun Activity.showBottomDialog(
        title: String? = null,
        message: String? = null,
        textOK: String = "OK",
        textCancel: String = "Cancel",
        onOk: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        val binding =
            DialogYesNoMessageBinding.inflate(this.layoutInflater, null, false).apply {
                btnOK.text = textOK
                btnCancel.text = textCancel
                tvTitle.text = title ?: "Message"
                tvMessage.text = message ?: ""
            }
        BottomSheetDialog(this, R.style.BottomSheetDialogTheme).apply {
            setContentView(binding.root)
            // Unlike the OK-only sheet, setCanceledOnTouchOutside is not called here. Closing
            // depends on setCancelable(false) and on the three handlers below.
            setCancelable(false)
            show()

            binding.ivBack.touchEffect {
                LogUtil.d()
                dismiss()
                onDismiss?.invoke()
            }
            binding.btnOK.setOnClickListener {
                LogUtil.d()
                dismiss()
                onOk?.invoke()
                onDismiss?.invoke()
            }
            binding.btnCancel.setOnClickListener {
                LogUtil.d()
                dismiss()
                onCancel?.invoke()
                onDismiss?.invoke()
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Show AlertDialog with OK button only.
     *
     * @param title   The title of the dialog.
     * @param message The message to display.
     * @param textOK  The text for the OK button .
     * @param onOK    Optional callback for the OK button click.
     */
    fun Activity.showAlertDialog(
        title: String = "",
        message: String,
        textOK: String = "OK",
        onOK: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(textOK) { dialog, _ ->
            dialog.dismiss()
            onOK?.invoke()
        }
        val dialog = builder.create()
        // Touching outside does not close it, but back press still can. In that case onOK is not
        // called.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Show AlertDialog with OK and Cancel buttons.
     *
     * @param title      The title of the dialog.
     * @param message    The message to display.
     * @param textOK     The text for the OK button .
     * @param textCancel The text for the Cancel button.
     * @param onOK       Callback for the OK button click.
     * @param onCancel   Callback for the Cancel button click.
     */
    fun Activity.showAlertDialog(
        title: String = "",
        message: String,
        textOK: String = "OK",
        textCancel: String = "Cancel",
        onOK: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(textOK) { dialog, _ ->
            dialog.dismiss()
            onOK?.invoke()
        }
        builder.setNegativeButton(textCancel) { dialog, _ ->
            dialog.dismiss()
            onCancel?.invoke()
        }
        val dialog = builder.create()
        // A back press cancels without calling onCancel, which runs only from the Cancel button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Show an input AlertDialog with a message, input field, and OK/Cancel buttons.
     *
     * @param title      The title of the dialog.
     * @param message    The message to display (optional).
     * @param hint       The hint text to display in the input field.
     * @param inputType  The input type for the EditText (e.g., InputType.TYPE_CLASS_TEXT).
     * @param textOK     The text for the OK button .
     * @param textCancel The text for the Cancel button.
     * @param onOK       Callback with the input text when OK is clicked.
     * @param onCancel   Callback for the Cancel button click.
     */
    fun Activity.showInputDialog(
        title: String = "",
        message: String = "",
        hint: String = "",
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        textOK: String = "OK",
        textCancel: String = "Cancel",
        onOK: ((String) -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(this)

        // Set dialog properties
        builder.setTitle(title)
        builder.setMessage(message)

        // Set up the input EditText
        val input = EditText(this).apply {
            this.inputType = inputType
            this.hint = hint
            // For example, at a density of 2.75 this gives 16 × 2.75 = 44 px on each side. toInt
            // truncates any fraction.
            val padding = (16 * resources.displayMetrics.density).toInt() // Convert dp to pixels
            setPadding(padding, padding, padding, padding)
        }
        builder.setView(input)

        // Set button actions
        builder.setPositiveButton(textOK) { _, _ -> } // We will handle this later to control validation
        builder.setNegativeButton(textCancel) { dialog, _ ->
            dialog.dismiss()
            onCancel?.invoke()
        }

        val dialog = builder.create()
        // A back press closes the dialog without calling onCancel or onOK.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Override positive button to allow validation
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val userInput = input.text.toString().trim()
            if (userInput.isEmpty()) {
                input.error = "This field is required" // Show error if input is empty
            } else {
                dialog.dismiss()
                onOK?.invoke(userInput)
            }
        }
    }

    /**
     * Show a dialog with a list of options.
     *
     * @param title       The title of the dialog.
     * @param options     An array of options to display.
     * @param onCancel    Callback for the Cancel button click.
     * @param onOptionSelected Callback when an option is selected.
     *                         Called with the value and index of the selected option.
     * @param defaultOptionIndex Index of the initially checked option, -1 for none.
     */
    fun Activity.showOptionsDialog(
        title: String,
        options: Array<String>,
        onCancel: (() -> Unit)? = null,
        onOptionSelected: (String, Int) -> Unit,
        defaultOptionIndex: Int = -1
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        // A tap reports the selection before the dialog is dismissed. which indexes straight into
        // options, and a defaultOptionIndex of -1 leaves nothing checked.
        builder.setSingleChoiceItems(options, defaultOptionIndex) { dialog, which ->
            val selectedValue = options[which]
            onOptionSelected(selectedValue, which)
            dialog.dismiss()
        }
        // Here onCancel runs before dismiss, the reverse of the other dialogs.
        builder.setNegativeButton("Cancel") { dialog, _ ->
            onCancel?.invoke()
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    //Theme Dialog
    fun Activity.showThemeSettingDialog() {
        val themeOptions = arrayOf("Light Theme", "Dark Theme", "System Theme")
        // Get the current theme to set the default selected option
        val currentTheme = ThemeHelper.getCurrentTheme()
        // These indices must match the order of themeOptions and the mapping in onOptionSelected.
        // Any theme other than light or dark selects the third entry.
        val defaultSelectedIndex = when (currentTheme) {
            ThemeHelper.THEME.LIGHT_MODE -> 0
            ThemeHelper.THEME.DARK_MODE -> 1
            else -> 2 // SYSTEM_THEME
        }
        showOptionsDialog(
            title = "Choose Theme",
            options = themeOptions,
            onOptionSelected = { _, index ->
                val theme = when (index) {
                    0 -> ThemeHelper.THEME.LIGHT_MODE  // Light theme
                    1 -> ThemeHelper.THEME.DARK_MODE   // Dark theme
                    else -> ThemeHelper.THEME.DEFAULT_MODE // System default theme
                }
                ThemeHelper.applyTheme(theme)
            },
            defaultOptionIndex = defaultSelectedIndex // Set the default selected option
        )
    }

    //Rate Dialog
    fun Activity.showRateDialog() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                // A successful request can still carry no ReviewInfo. In that case no flow is
                // launched and nothing is shown.
                if (reviewInfo != null) {
                    // Only success of the launch is handled. Nothing is listened for if the flow
                    // itself fails.
                    val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                    flow.addOnSuccessListener {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        toast("Thank you for reviewing the app!")
                    }
                }
            } else {
                // There was some problem, continue regardless of the result.
                LogUtil.d("Rate dialog failed")
            }
        }
    }

    fun Activity.showRemoveAdsDialog() {
        val pm = PaymentManager.instance

        // An active in-app purchase selects the in-app dialog. Otherwise the subscription dialog
        // is shown.
        val dialog: BaseBottomSheetDialog<*> = when {
            pm.isInAppPurchaseActive -> InAppPurchaseDialogFragment()
            else -> SubscriptionDialogFragment()
        }

        // Showing a DialogFragment needs supportFragmentManager, so any other Activity throws
        // instead of showing.
        if (this is FragmentActivity) {
            dialog.show(supportFragmentManager, "RemoveAdsDialog")
        } else {
            throw IllegalStateException("This Activity doesn't support FragmentManager")
        }
    }
}
