/*
 * Declares the Retrofit endpoints for doctor sign-up, login, device registration and phone
 * verification. Each call returns an RxJava Single, and map parameters are sent as the request
 * body.
 */
package com.lorvolia.covid.comm.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.covid.comm.domain.responses.DoctorResponse
import com.lorvolia.covid.comm.domain.responses.StatusResponse

import io.reactivex.Single

import java.util.HashMap

import org.json.JSONObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DoctorApiService {

    @POST("auth/sign-up")
    fun signUp(@Body params: HashMap<String, String>): Single<DoctorResponse>

    @POST("auth/login")
    fun login(@Body params: HashMap<String, String>): Single<DoctorResponse>

    @POST("users/register-device")
    fun registerDevice(@Query("userId") userId: String, @Body params: HashMap<String, String>): Single<BasicResponse<JSONObject>>

    /**
     * This GET overload sends the code and phone as query parameters. The POST overload below
     * sends a body keyed by user id instead, and Kotlin picks between them by argument types.
     */
    @GET("auth/verify-phone")
    fun verifyPhone(@Query("otp") otp: String, @Query("phone") phone: String): Single<StatusResponse>

    @POST("users/verify-phone/{userId}")
    fun verifyPhone(
        @Path("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<StatusResponse>>
}
