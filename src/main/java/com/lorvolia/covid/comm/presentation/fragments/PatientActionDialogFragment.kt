package com.lorvolia.covid.comm.presentation.fragments

import android.app.Dialog
import android.os.Bundle
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.covid.comm.R

/**
 * Instances come from newInstance, which attaches the callback. The constructor stays public so
 * the framework can rebuild the dialog after a rotation or a restore; the host then attaches the
 * callback again, since a plain field does not survive that.
 */
class PatientActionDialogFragment : DialogFragment() {

    var mCallback: ((pos: Int, message: String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog can be built only while attached to an activity. Without one, this throws
        // IllegalStateException.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Get the layout inflater
            val inflater = requireActivity().layoutInflater;
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            val dialogView = inflater.inflate(R.layout.pop_up_action_patient, null)
            val spAction = dialogView.findViewById<Spinner>(R.id.spAction)
            val etMessage = dialogView.findViewById<CustomEditText>(R.id.etMessage)
            val btnSave = dialogView.findViewById<CustomButton>(R.id.btnSave)
            btnSave.setOnClickListener {
                // This reports the spinner's selected index (-1 when nothing is selected) and the
                // typed text, which may be empty. The dialog then closes.
                mCallback?.invoke(spAction.selectedItemPosition, etMessage.text.toString())
                dismiss()
            }
            builder.setView(dialogView)
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {
        fun newInstance(mCallback: (pos: Int, message: String) -> Unit): PatientActionDialogFragment {
            val dialogFragment = PatientActionDialogFragment()
            // The callback is kept in a plain field, not in the fragment arguments.
            dialogFragment.mCallback = mCallback
            return dialogFragment
        }
    }
}
