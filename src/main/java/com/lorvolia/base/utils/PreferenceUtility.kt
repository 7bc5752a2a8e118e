/*
 * Typed wrappers over SharedPreferences. Every call reopens the named file in private mode and
 * reads with a default, or writes through one editor committed with apply. A write is seen by
 * later reads in the same process at once, while the disk write happens in the background.
 */
package com.lorvolia.base.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept in the SharedPreferences file that the caller names.
 */
object PreferenceUtility {
    private fun prefs(context: Context, file: String): SharedPreferences =
        context.getSharedPreferences(file, Context.MODE_PRIVATE)

    /**
     * Each setter makes its own editor, so two calls are two separate applies and nothing is
     * batched.
     */
    private fun edit(context: Context, file: String, change: SharedPreferences.Editor.() -> Unit) =
        prefs(context, file).edit().apply(change).apply()

    /**
     * Gives "" when the key is absent.
     */
    fun getPreference(context: Context, file: String, key: String): String =
        prefs(context, file).getString(key, "") ?: ""

    /**
     * Unlike the three-argument form, this passes defValue through, so a null default can come
     * back as null.
     */
    fun getPreference(context: Context, file: String, key: String, defValue: String?): String? =
        prefs(context, file).getString(key, defValue)

    fun setPreference(context: Context, file: String, key: String, value: String) =
        edit(context, file) { putString(key, value) }

    fun setPreference(context: Context, file: String, key: String, value: MutableSet<String>) =
        edit(context, file) { putStringSet(key, value) }

    fun setPreference(context: Context, file: String, key: String, value: Int) =
        edit(context, file) { putInt(key, value) }

    fun setPreference(context: Context, file: String, key: String, value: Long) =
        edit(context, file) { putLong(key, value) }

    fun setPreference(context: Context, file: String, key: String, value: Boolean) =
        edit(context, file) { putBoolean(key, value) }

    fun getLongPreference(context: Context, file: String, key: String, defValue: Long = 0L): Long =
        prefs(context, file).getLong(key, defValue)

    /**
     * Reading a key stored with another type throws ClassCastException.
     */
    fun getBoolPreference(context: Context, file: String, key: String, defValue: Boolean): Boolean =
        prefs(context, file).getBoolean(key, defValue)

    /**
     * The set returned for a stored key belongs to SharedPreferences and must not be modified; the
     * empty fallback is a new set.
     */
    fun getMutableSetPreference(context: Context, file: String, key: String): MutableSet<String> =
        prefs(context, file).getStringSet(key, null) ?: mutableSetOf()

    /**
     * Removing a key that isn't there changes nothing.
     */
    fun removePreferences(context: Context, file: String, key: String) =
        edit(context, file) { remove(key) }
}
