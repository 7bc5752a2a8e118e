/*
 * Gives fragments one way to show a failed Resource as a toast, using its text message first, then
 * its string resource, then a generic error string.
 */
package com.lorvolia.covid.comm.app

import androidx.fragment.app.Fragment
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.covid.comm.R

open class BaseFragment : Fragment() {
    protected fun <T> showError(it: Resource<T>) {
        if (it.message != null)
            showToast(it.message!!)
        else if (it.messageRes != null)
            showToast(getString(it.messageRes!!))
        else
            showToast(getString(R.string.err_went_wrong))
    }
}
