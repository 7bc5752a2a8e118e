package com.lorvolia.covid.comm.domain.responses

/**
 * The answer of the phone verification requests.
 */
class StatusResponse(
    val status: Boolean,
    val message: String?
)
