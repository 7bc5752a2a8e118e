/*
 * Gives repositories the session token, read once when each instance is created.
 */
package com.lorvolia.covid.comm.data.repos

import com.lorvolia.covid.comm.app.CommAppController

open class BaseRepository {
    val token: String? = CommAppController.instance.getSessionAccessToken()
}
