package com.lorvolia.base.domain.models

/**
 * One phone call made to a patient: the number dialled and when, in milliseconds since the epoch.
 */
class CallLog(
    val phone: String?,
    val calledAt: Long = System.currentTimeMillis()
)

/**
 * The body of the call-log requests.
 */
class CallLogParams(val callLog: CallLog)
