/*
 * Declares Retrofit endpoints for patient lists, patient state, call-log updates and health cards,
 * each wrapped in BasicResponse. PatientsRepository builds these calls with the session token and
 * adds the threading.
 */
package com.lorvolia.covid.comm.data.remote

import com.lorvolia.base.domain.models.CallLogParams
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.domain.responses.PatientResponse
import com.lorvolia.covid.comm.presentation.activities.UserHealthCardApiResponse

import io.reactivex.Single

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PatientApiService {

    /**
     * Paged list where size and page go as query parameters. A null language leaves the lang
     * parameter out, since Retrofit skips null query values.
     */
    @GET("paramedic-support/doctors/{id}")
    fun getPatientsByDoctorId(
        @Path("id") id: String,
        @Query("lang") language: String?,
        @Query("size") size: Int,
        @Query("page") page: Int
    ): Single<BasicResponse<PatientResponse>>

    @PUT("paramedic-support/{patientId}/{doctorId}")
    fun updatePatientState(
        @Path("patientId") patientId: String,
        @Path("doctorId") doctorId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<User>>


    /**
     * Shares method and path with updatePatientState. The two differ only in body: a CallLogParams
     * object here instead of a string map.
     */
    @PUT("paramedic-support/{patientId}/{doctorId}")
    fun updateDoctorCallLog(
        @Path("patientId") patientId: String,
        @Path("doctorId") doctorId: String,
        @Body params: CallLogParams
    ): Single<BasicResponse<User>>

    @PUT("security-help-desk/{patientId}/{officerId}")
    fun updateOfficerCallLog(
        @Path("patientId") patientId: String,
        @Path("officerId") officerId: String,
        @Body params: CallLogParams
    ): Single<BasicResponse<User>>

    // Get patients by policeOfficer
    @GET("security-help-desk/officers/{id}")
    fun getPatientsByPoliceOfficerId(@Path("id") id: String): Single<BasicResponse<PatientResponse>>

    /**
     * familyMembersIncluded defaults to 0, so callers that pass only userId, as PatientsRepository
     * does, send 0 for it.
     */
    @GET("users/healthCard")
    fun getHealthCards(@Query("familyMembersIncluded") isIncluded: Int = 0, @Query("userId") userId: String): Single<BasicResponse<UserHealthCardApiResponse>>


}
