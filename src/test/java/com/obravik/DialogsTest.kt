/*
 * Robolectric tests for the DialogUtil sheets and dialogs and the activity's loading dialog. Each
 * test opens dialogs on a launched main activity and presses their buttons or list items. It then
 * checks the shown texts, whether the dialog closed, and the order of callbacks recorded in calls.
 */
package com.obravik

import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.obravik.app.LoadingDialog
import com.obravik.app.R
import com.obravik.utils.DialogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Each callback appends a label, so one assertion checks both which callbacks ran and their
     * order. JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private val calls = ArrayList<String>()

    @Test
    fun messageSheetsCallBackInOrder() {
        val main = launchMain()
        with(DialogUtil) { main.showBottomDialog("T", "M", onOk = { calls += "ok" }, onDismiss = { calls += "dismiss" }) }
        val ok = latestDialog()
        // Title, message and OK button texts are compared by view id in one list.
        assertEquals(listOf("T", "M", "OK"), listOf(R.id.tvTitle, R.id.tvMessage, R.id.btnOK).map { ok.text(it) })
        ok.findViewById<View>(R.id.btnOK).performClick()
        // Pressing OK closes the sheet and records ok followed by dismiss.
        assertFalse(ok.isShowing)

        with(DialogUtil) {
            main.showBottomDialog(message = "M", textCancel = "No", onOk = { calls += "yes" },
                onCancel = { calls += "cancel" }, onDismiss = { calls += "dismiss" })
        }
        val yesNo = latestDialog()
        // With no title given, the sheet shows the default Message title, and the cancel button
        // shows textCancel.
        assertEquals(listOf("Message", "No"), listOf(R.id.tvTitle, R.id.btnCancel).map { yesNo.text(it) })
        yesNo.findViewById<View>(R.id.btnCancel).performClick()
        // The back icon closes this third sheet without calling onOk. It has no onDismiss, so it
        // adds nothing to calls.
        with(DialogUtil) { main.showBottomDialog(onOk = { calls += "ok" }) }
        latestDialog().findViewById<View>(R.id.ivBack).performClick()
        // First sheet: ok then dismiss. Second sheet: cancel then dismiss.
        assertEquals(listOf("ok", "dismiss", "cancel", "dismiss"), calls)
    }

    @Test
    fun somethingWentWrongSheets() {
        val main = launchMain()
        with(DialogUtil) { main.somethingWentWrong() }
        // Both error sheets put their fixed text in the title view.
        assertEquals(main.getString(R.string.something_went_wrong), latestDialog().text(R.id.tvTitle))
        with(DialogUtil) { main.somethingWentWrongWithServer() }
        assertEquals(main.getString(R.string.msg_can_not_connect_to_server), latestDialog().text(R.id.tvTitle))
    }

    @Test
    fun alertDialogsCallTheirButtons() {
        val main = launchMain()
        with(DialogUtil) { main.showAlertDialog(message = "M", onOK = { calls += "ok" }) }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        with(DialogUtil) { main.showAlertDialog(message = "M", onOK = { calls += "ok" }, onCancel = { calls += "cancel" }) }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The callback gets the chosen value and its index, so picking position 1 records b1.
        with(DialogUtil) { main.showOptionsDialog("Pick", arrayOf("a", "b"), onOptionSelected = { value, index -> calls += "$value$index" }) }
        val options = latestDialog() as AlertDialog
        options.listView.performItemClick(null, 1, 1)
        // Choosing an option also closes the dialog.
        assertFalse(options.isShowing)
        assertEquals(listOf("ok", "cancel", "b1"), calls)
    }

    @Test
    fun inputDialogRequiresText() {
        val main = launchMain()
        with(DialogUtil) { main.showInputDialog(inputType = InputType.TYPE_CLASS_TEXT, onOK = { calls += it }) }
        val dialog = latestDialog() as AlertDialog
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The input field is located by type in the dialog window's view tree.
        val input = dialog.window!!.decorView.find { it is EditText } as EditText
        // OK with empty text sets the required-field error and keeps the dialog open.
        ok.performClick()
        assertEquals("This field is required", input.error)
        assertTrue(dialog.isShowing)
        // Leading and trailing spaces are trimmed, so "  abc " reaches onOK as abc and the dialog
        // closes.
        input.setText("  abc ")
        ok.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("abc"), calls)
    }

    @Test
    fun loadingShowsAndHides() {
        val main = launchMain()
        main.showLoading()
        val loading = latestDialog()
        // The latest dialog must be a LoadingDialog and must be showing.
        assertTrue(loading is LoadingDialog && loading.isShowing)
        main.hideLoading()
        assertFalse(loading.isShowing)
    }
}
