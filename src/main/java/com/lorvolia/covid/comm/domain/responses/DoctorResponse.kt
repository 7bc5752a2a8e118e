/*
 * Maps the "token" and "userInfo" JSON fields to an access token and a User.
 */
package com.lorvolia.covid.comm.domain.responses

import com.lorvolia.covid.comm.domain.models.User
import com.google.gson.annotations.SerializedName

class DoctorResponse(
    @SerializedName("token")
    var accessToken: String,
    @SerializedName("userInfo")
    var doctor: User
)
