/*
 * Mirrors a user record from a response, with _id mapped to id and familyMembers and
 * locationHistory kept as untyped lists.
 */
package com.lorvolia.covid.comm.domain.models

import com.lorvolia.base.domain.models.UserDetail
import com.google.gson.annotations.SerializedName

data class Record(
    @SerializedName("_id") val id: String,
    val email: String,
    val familyMembers: List<Any>,
    val isPatient: Boolean,
    val locationHistory: List<Any>,
    val login: String,
    val phone: String,
    val phoneVerified: Boolean,
    val role: String,
    val userDetail: UserDetail
)
