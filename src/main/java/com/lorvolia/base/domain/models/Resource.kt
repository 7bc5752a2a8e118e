/*
 * A tagged result for screens to observe. The private constructor leaves only the four factories,
 * and each one fills just the fields its status uses.
 */
package com.lorvolia.base.domain.models

/**
 * A request's state for the screens: loading, its data, or an error given as a text or as a
 * string resource.
 */
class Resource<T> private constructor(
    val status: Status,
    val data: T?,
    val message: String?,
    val messageRes: Int?
) {
    enum class Status { LOADING, SUCCESS, ERROR }

    companion object {
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null, null)

        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null, null)

        /**
         * There are two error forms: a server text, which may be null, or a string resource id.
         * Context.errorText tries the text first, then the resource, then a generic error.
         */
        fun <T> error(message: String?): Resource<T> = Resource(Status.ERROR, null, message, null)

        fun <T> error(messageRes: Int): Resource<T> = Resource(Status.ERROR, null, null, messageRes)
    }
}
