/*
 * Login screen. Both buttons send the trimmed login and the raw password to the view model, and
 * one observer reacts to its resource. Loading shows the progress bar. An error hides it and
 * toasts the text from errorText. Success hides it, hands the data to saveUserSession, starts
 * device registration and replaces the task with the patient list.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.utils.extensions.errorText
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.CommAppController
import com.lorvolia.covid.comm.presentation.viewmodels.DoctorViewModel


class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val viewModel = ViewModelProvider(this).get(DoctorViewModel::class.java)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Login and sign-up send the same fields and share the view model's one resource.
        val params = {
            hashMapOf(
                "login" to findViewById<CustomEditText>(R.id.etLogin).text.toString().trim(),
                "password" to findViewById<CustomEditText>(R.id.etPassword).text.toString()
            )
        }
        // params is a lambda, so the fields are read at tap time, not when onCreate runs.
        findViewById<CustomButton>(R.id.btnLogin).setOnClickListener { viewModel.authenticateUser(params()) }
        findViewById<CustomButton>(R.id.btnSignUp).setOnClickListener { viewModel.signUpUser(params()) }

        viewModel.resource.observe(this) {
            when (it.status) {
                Resource.Status.LOADING -> progressBar.show()
                Resource.Status.ERROR -> {
                    progressBar.gone()
                    Toast.makeText(this, errorText(it), Toast.LENGTH_LONG).show()
                }
                Resource.Status.SUCCESS -> {
                    progressBar.gone()
                    // Resource.success always sets data, so !! holds unless the data itself is
                    // null.
                    CommAppController.instance.saveUserSession(it.data!!)
                    registerDevice()
                    // Started as a new task, so Back from the list never returns here;
                    // registration carries on after this screen closes.
                    startAsNewTask(PatientListActivity::class, this)
                }
            }
        }
    }

    /**
     * A returned request is this caller's to run, and so is setting IsDeviceRegistered on its
     * success. It is not disposed with this screen, which closes as the list opens.
     */
    private fun registerDevice() {
        val app = CommAppController.instance
        // A null observable means there is no request to run and nothing happens. A failure is
        // only logged, so IsDeviceRegistered stays as it was.
        app.getDeviceRegistrationObservable()?.subscribe({
            app.setPref("IsDeviceRegistered", true)
        }, { throwable ->
            throwable.message?.let { Log.d("TAG", it) }
        })
    }
}
