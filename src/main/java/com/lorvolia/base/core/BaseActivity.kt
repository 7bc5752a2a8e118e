/*
 * Base screen for the apps: its companion holds process-wide flags, RemoteConfig reads two
 * remote-config values, and the two dialogs block the screen until the user acts.
 * getFirebaseRemoteConfigs sets defaults for both keys, then fetches and activates, so the answer
 * still reads values when the server lacks a key. The dialogs are shown on the activity passed in.
 * They can't be cancelled, so the user can only retry or go to the store.
 */
package com.lorvolia.base.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.R

open class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Process-wide and shared by every screen; IS_VIDEO_CALL_RUNNING is set and cleared by the
         * call screen.
         */
        var CURRENT_LANG: String = "en"
        var IS_VIDEO_CALL_RUNNING: Boolean = false

        /**
         * These keys must match the server's parameter names and the defaults map in
         * getFirebaseRemoteConfigs.
         */
        const val KEY_UNDER_MAINTENANCE = "responder_under_maintenance"
        const val KEY_MIN_VERSION_CODE = "responder_min_version_code"
    }

    /**
     * The answers of the remote config that the responder apps act on.
     */
    class RemoteConfig(private val config: FirebaseRemoteConfig) {
        fun isResponderUnderMaintenance(): Boolean = config.getBoolean(KEY_UNDER_MAINTENANCE)

        /**
         * The comparison is strict: with a minimum of 120, version 119 needs an update and 120
         * does not. The default 0 asks for no update from any version of 0 or above.
         */
        fun isResponderAppUpdateNeeded(versionCode: Int): Boolean =
            config.getLong(KEY_MIN_VERSION_CODE) > versionCode
    }

    /**
     * Fetches and activates the remote config over the app's defaults, then calls back on the
     * main thread with whether that worked.
     */
    fun getFirebaseRemoteConfigs(callback: (isSuccess: Boolean, remoteConfig: RemoteConfig) -> Unit) {
        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf(KEY_UNDER_MAINTENANCE to false, KEY_MIN_VERSION_CODE to 0L))
        // The listener is bound to this activity, so it stops being called once the activity
        // stops. A failed fetch still passes a RemoteConfig, which then answers from the values
        // already active or from the defaults.
        config.fetchAndActivate().addOnCompleteListener(this) { task ->
            callback(task.isSuccessful, RemoteConfig(config))
        }
    }

    /**
     * Tells that the device is offline; its button starts the screen again, which tries again.
     */
    fun showNetworkConnectivityDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.lbl_no_internet)
            .setCancelable(false)
            .setPositiveButton(R.string.lbl_retry) { _, _ -> activity.recreate() }
            .show()
    }

    /**
     * A dialog that can't be dismissed; its button opens the store page of the package.
     */
    fun showUpdateAppDialog(packageName: String, activity: Activity) {
        // The market scheme opens the store's details page for packageName.
        AlertDialog.Builder(activity)
            .setMessage(R.string.lbl_update_needed)
            .setCancelable(false)
            .setPositiveButton(R.string.lbl_update) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            }
            .show()
    }
}
