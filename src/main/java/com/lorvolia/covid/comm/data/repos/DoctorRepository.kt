/*
 * Wraps the doctor sign-up and login endpoints. Unlike PatientsRepository, it passes no token to
 * ApiManger.newRequest and sets no schedulers, so callers choose the threads the Single runs and
 * reports on.
 */
package com.lorvolia.covid.comm.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.covid.comm.data.remote.DoctorApiService
import com.lorvolia.covid.comm.domain.responses.DoctorResponse

import io.reactivex.Single

import java.util.HashMap

class DoctorRepository {

    fun signUp(params: HashMap<String, String>): Single<DoctorResponse> =
        ApiManger.newRequest(
            DoctorApiService::class.java
        ).signUp(params)

    fun login(params: HashMap<String, String>): Single<DoctorResponse> =
        ApiManger.newRequest(
            DoctorApiService::class.java
        ).login(params)

}
