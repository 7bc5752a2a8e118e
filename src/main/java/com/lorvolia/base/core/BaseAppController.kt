/*
 * Application base for the apps: it starts Firebase when the process starts and holds a
 * process-wide LiveData that the call screen observes.
 */
package com.lorvolia.base.core

import android.app.Application
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.google.firebase.FirebaseApp

open class BaseAppController : Application() {

    companion object {
        /**
         * Posted true when a push says the other side ended or rejected the call.
         */
        val callEndedNotification = MutableLiveData<Boolean>()
    }

    /**
     * Read again at each access, as the two Build fields joined by one space.
     */
    val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    override fun onCreate() {
        super.onCreate()
        // What Firebase's init provider does on a device, before any push or token call.
        FirebaseApp.initializeApp(this)
    }
}
