/*
 * Stand-in for Firebase Remote Config, which no package registry here serves. It holds only the
 * members BaseActivity calls. Its fetch always succeeds and activates the values it holds: the
 * app's defaults, over which only a test's own call to setRemoteValues may set values that stand
 * for the remote ones.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()
    private val remote = HashMap<String, Any>()
    private val active = HashMap<String, Any>()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        /**
         * For tests: the values the next fetch brings, in place of earlier ones.
         */
        @JvmStatic
        fun setRemoteValues(values: Map<String, Any>) {
            instance.remote.clear()
            instance.remote.putAll(values)
        }
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.putAll(defaults)
        return Tasks.forResult(null)
    }

    /**
     * This stub always completes with true and copies the set values at once; the real library
     * completes with false when the fetched values were already active.
     */
    fun fetchAndActivate(): Task<Boolean> {
        active.clear()
        active.putAll(remote)
        return Tasks.forResult(true)
    }

    fun getBoolean(key: String): Boolean = value(key)?.toString()?.toBoolean() ?: false

    fun getLong(key: String): Long = value(key)?.toString()?.toLongOrNull() ?: 0L

    private fun value(key: String): Any? = active[key] ?: defaults[key]
}
