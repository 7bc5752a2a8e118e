/*
 * Language choice dialog. newInstance stores whether to show Cancel in the fragment's arguments,
 * so the choice survives the fragment being recreated. onCreateDialog builds the list and the
 * optional button from those arguments.
 */
package com.lorvolia.base.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.R

/**
 * Lists array_languages; a pick hands the code at the same index of array_languages_codes to the
 * activity, which implements LanguageSelectionListener.
 */
class CustomLanguagePicker : DialogFragment() {

    interface LanguageSelectionListener {
        fun onLanguageSelected(selectedLocale: String)
    }

    companion object {
        private const val SHOW_CANCEL = "ShowCancel"

        fun newInstance(showCancel: Boolean): CustomLanguagePicker = CustomLanguagePicker().apply {
            arguments = Bundle().apply { putBoolean(SHOW_CANCEL, showCancel) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The two arrays must have the same length and order: a pick at index 1 hands codes[1]. An
        // activity that doesn't implement the listener gets nothing, but the dialog still closes.
        val codes = resources.getStringArray(R.array.array_languages_codes)
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.lbl_select_language)
            .setItems(R.array.array_languages) { _, which ->
                dismiss()
                (activity as? LanguageSelectionListener)?.onLanguageSelected(codes[which])
            }
        // requireArguments throws if the fragment was made without newInstance.
        if (requireArguments().getBoolean(SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, null)
        }
        return builder.create()
    }
}
