package com.lorvolia.base.domain.responses

/**
 * The envelope of the API's answers: status false means the request failed, with message saying
 * why.
 */
class BasicResponse<T>(
    val status: Boolean,
    val message: String?,
    val data: T
)
