/*
 * Builds patient-related API calls with the session token inherited from BaseRepository. Each call
 * is returned as a Single that runs on the IO scheduler and delivers results on the Android main
 * thread. Every method creates a fresh service through ApiManger.newRequest, so no service
 * instance is shared between calls. The caller subscribes to the returned Single and owns its
 * disposal.
 */
package com.lorvolia.covid.comm.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.CallLogParams
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.covid.comm.data.remote.PatientApiService
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.domain.responses.PatientResponse
import com.lorvolia.covid.comm.presentation.activities.UserHealthCardApiResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class PatientsRepository : BaseRepository() {

    /**
     * Chooses the endpoint by role: doctors get the paged, language-filtered list, and others get
     * the officer list, which does not use language, size or page.
     */
    fun getPatients(
        id: String,
        isDoctor: Boolean,
        language: String?,
        size: Int,
        page: Int
    ): Single<BasicResponse<PatientResponse>> {
        val patientService = ApiManger.newRequest(
            PatientApiService::class.java, token
        ).getPatientsByPoliceOfficerId(id)

        // The threading operators apply to whichever Single the if-expression yields, so both
        // branches run on IO and report on the main thread.
        return if (isDoctor) {
            ApiManger.newRequest(PatientApiService::class.java, token)
                .getPatientsByDoctorId(id, language, size, page)
        } else {
            patientService
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun updatePatientState(
        patientId: String,
        doctorId: String,
        params: HashMap<String, String>
    ): Single<BasicResponse<User>> {
        return ApiManger.newRequest(PatientApiService::class.java, token)
            .updatePatientState(patientId, doctorId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateDoctorCallLogs(
        patientId: String,
        doctorId: String,
        callLogs: CallLog
    ): Single<BasicResponse<User>> {
        // Wraps the single CallLog in CallLogParams, the body type the endpoint declares.
        return ApiManger.newRequest(PatientApiService::class.java, token)
            .updateDoctorCallLog(patientId, doctorId, CallLogParams(callLogs))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateOfficerCallLogs(
        patientId: String,
        officerId: String,
        callLogs: CallLog
    ): Single<BasicResponse<User>> {
        // Same wrapping as updateDoctorCallLogs, but sent to the security-help-desk path keyed by
        // officer id.
        return ApiManger.newRequest(PatientApiService::class.java, token)
            .updateOfficerCallLog(patientId, officerId, CallLogParams(callLogs))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getHealthCards(
        userId: String
    ): Single<BasicResponse<UserHealthCardApiResponse>> {
        // The named argument leaves familyMembersIncluded at its default of 0.
        return ApiManger.newRequest(PatientApiService::class.java, token)
            .getHealthCards(userId = userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
