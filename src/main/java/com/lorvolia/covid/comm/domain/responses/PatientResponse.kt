/*
 * Maps a JSON reply of User records, an optional AppConfiguration and an integer total, which is
 * read as sent rather than derived from the list size.
 */
package com.lorvolia.covid.comm.domain.responses

import com.lorvolia.covid.agent.domain.models.AppConfiguration
import com.lorvolia.covid.comm.domain.models.User
import com.google.gson.annotations.SerializedName

data class PatientResponse(
    @SerializedName("records")
    val records: List<User>,
    @SerializedName("configuration")
    val configuration: AppConfiguration?,
    @SerializedName("total")
    val total: Int
)
