/*
 * Loads patient lists and health cards, and updates patient state and call logs, through
 * PatientsRepository. Each operation sets loading on its LiveData first and then publishes the
 * outcome there. Lists go to resource, health cards go to resourceHealthCards, and state and
 * call-log updates share data, so a later update's loading replaces an earlier update's result. No
 * schedulers are applied here, so the thread each result arrives on depends on the streams the
 * repository returns. A response whose status is false becomes an error with its server message,
 * while a thrown error becomes an error through getMessageResValue.
 */
package com.lorvolia.covid.comm.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.covid.comm.data.repos.PatientsRepository
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.domain.responses.PatientResponse
import com.lorvolia.covid.comm.presentation.activities.UserHealthCardApiResponse
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap

class PatientsViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val patientRepository = PatientsRepository()

    val resource = MutableLiveData<Resource<PatientResponse>>()
    val data = MutableLiveData<Resource<User>>()
    var resourceHealthCards = MutableLiveData<Resource<UserHealthCardApiResponse>>()

    /**
     * With the defaults, getPatientList(id, true) asks for page 0 with three patients, and
     * language is passed on as null.
     */
    fun getPatientList(
        id: String,
        isDoctor: Boolean,
        language: String? = null,
        size: Int = 3,
        page: Int = 0
    ) {
        resource.value = Resource.loading()
        disposables.add(
            patientRepository.getPatients(id, isDoctor, language, size, page).subscribe({
                // A reply that arrives but has status false is still reported as an error.
                if (it.status) resource.value = Resource.success(it.data)
                else resource.value = Resource.error(it.message)
            }, {
                resource.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            })
        )
    }

    fun updatePatientState(patientId: String, doctorId: String, params: HashMap<String, String>) {
        data.value = Resource.loading()
        disposables.add(
            patientRepository.updatePatientState(patientId, doctorId, params).subscribe({
                if (it.status) data.value = Resource.success(it.data)
                else data.value = Resource.error(it.message)
            }, {
                data.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            })
        )
    }

    /**
     * Call logs go through the doctor endpoint when isDoctor is true and through the officer
     * endpoint otherwise.
     */
    fun updateCallLogs(patientId: String, otherId: String, isDoctor: Boolean, callLogs: CallLog) {
        data.value = Resource.loading()
        var _callLogs = patientRepository.updateOfficerCallLogs(patientId, otherId, callLogs)
        // The officer stream is built first and then replaced when isDoctor is true. Only the
        // stream left in _callLogs is subscribed.
        if (isDoctor) _callLogs = patientRepository.updateDoctorCallLogs(patientId, otherId, callLogs)
        disposables.add(
            _callLogs.subscribe({
                if (it.status) data.value = Resource.success(it.data)
                else data.value = Resource.error(it.message)
            }, {
                data.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            })
        )
    }

    /**
     * Health cards use their own LiveData, so loading them leaves the patient list state
     * untouched.
     */
    fun getHealthCards(userId: String) {
        resourceHealthCards.value = Resource.loading()

        disposables.add(
            patientRepository.getHealthCards(userId).subscribe({
                if (it.status) resourceHealthCards.value = Resource.success(it.data)
                else resourceHealthCards.value = Resource.error(it.message)
            }, {
                resourceHealthCards.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes every request still in flight, so none of them writes to the LiveData
        // after the ViewModel is gone.
        disposables.clear()
    }
}
