/*
 * Runs doctor login and sign-up requests through DoctorRepository and publishes each outcome on
 * the single resource LiveData as loading, then success or error. Every request sets loading
 * synchronously and then does its work on the io scheduler. Results are delivered on the main
 * thread, so the LiveData value setters run where they are allowed. Both flows write to the same
 * resource, so an observer cannot tell which request produced a state. All subscriptions are
 * collected in one CompositeDisposable.
 */
package com.lorvolia.covid.comm.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.covid.comm.data.repos.DoctorRepository
import com.lorvolia.covid.comm.domain.responses.DoctorResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class DoctorViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private var doctorRepository: DoctorRepository = DoctorRepository()

    var resource = MutableLiveData<Resource<DoctorResponse>>()

    fun authenticateUser(params: HashMap<String, String>) {
        // Setting value directly requires that this method be called on the main thread.
        resource.value = Resource.loading()
        disposables.add(
            doctorRepository.login(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    resource.value = Resource.success(response)
                }, {
                    // A failed request becomes an error state carrying the throwable's message
                    // through getMessageResValue.
                    resource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun signUpUser(params: HashMap<String, String>) {
        resource.value = Resource.loading()
        disposables.add(
            doctorRepository.signUp(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    resource.value = Resource.success(response)
                }, {
                    resource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun getUser(userId: String) {
        resource.value = Resource.loading()

    }

    override fun onCleared() {
        super.onCleared()
        // Disposing pending requests here stops late results from writing to resource after the
        // ViewModel is gone.
        disposables.clear()
    }
}
