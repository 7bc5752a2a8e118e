/*
 * Acts as the application object that holds app-wide state: a static instance, the signed-in user,
 * and key-value settings that every helper here reads and writes in the single
 * "C19Communicator.prefs" store. onCreate publishes the instance, applies the saved language and
 * rebuilds the user from stored keys before any screen runs. saveUserSession writes the keys that
 * isSessionActive and getSessionAccessToken read, and logoutUser removes them and returns to
 * LoginActivity. Push registration reads the stored user and token, then either returns a request
 * Single or fetches a Firebase token and sends the request itself; makeRequestObservable needs
 * instance to be set first.
 */
package com.lorvolia.covid.comm.app

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.data.remote.DoctorApiService
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.domain.responses.DoctorResponse
import com.lorvolia.covid.comm.presentation.activities.LoginActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.UUID

class CommAppController : BaseAppController() {

    //-----------------------------------------------JAVA Companion Object-----------------------------------------------------------

    companion object {
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException, and
         * makeRequestObservable reaches the session token through it.
         */
        lateinit var instance: CommAppController
    }


    //-----------------------------------------------Initialization-----------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code running later in startup, or in other classes, can reach
        // this object through the companion.
        instance = this
        // The getter falls back to "en", so the locale step is skipped only when an empty code was
        // stored explicitly.
        if (!TextUtils.isEmpty(getCurrentLanguageCode())) {
            LocaleUtil.setLocale(this, getCurrentLanguageCode())
        }
        // Restores the user saved by saveUserSession, so a restarted process keeps its signed-in
        // user without a network call.
        currentUser = getSavedDoctor()
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
    }


    //-----------------------------------------------Non-Static Members-----------------------------------------------------------

    var currentUser: User? = null

    /**
     * True only when the stored "UserRole", written by saveUserSession, equals "paramedic"
     * ignoring case.
     */
    fun isDoctor(): Boolean = getPrefs("UserRole").equals("paramedic", true)

    fun getCurrentLanguageCode(): String = PreferenceUtility.getPreference(this@CommAppController, "C19Communicator.prefs", "LanguageSelected", "en")
        ?: "en"

    /**
     * Finds the stored code in the codes array and returns the label at the same index, so both
     * arrays must be kept in the same order; for example, a code at index 2 of the codes array
     * returns entry 2 of the labels. The match is case-sensitive, and an unknown code returns an
     * empty string.
     */
    fun getCurrentLanguageLabel(): String{
        val langCode = getCurrentLanguageCode()
        val lableArr = resources.getStringArray(R.array.array_languages)
        val langCdArr = resources.getStringArray(R.array.array_languages_codes)
        for ((index, lang) in langCdArr.withIndex()) {
            if (lang.equals(langCode, false)) {
                return lableArr[index]
            }
        }
        return ""
    }

    fun setCurrentLanguage(currentLanguage: String) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", "LanguageSelected", currentLanguage)
    }

    fun setPref(key:String,value:String) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", key, value)
    }

    /**
     * The list is stored as a set, so duplicates are dropped; for example, ["a","b","a"] comes
     * back from getMutableSetPrefs with two entries.
     */
    fun setPref(key:String,value:ArrayList<String>) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", key, value.toMutableSet())
    }

    fun setPref(key:String,value:Int) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", key, value)
    }

    fun setPref(key:String,value:Long) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", key, value)
    }

    fun setPref(key:String,value:Boolean) {
        PreferenceUtility.setPreference(this@CommAppController, "C19Communicator.prefs", key, value)
    }

    fun getPrefs(key:String): String {
        return PreferenceUtility.getPreference(this@CommAppController, "C19Communicator.prefs", key)
    }

    fun getPrefs(key:String,defValue:String): String {
        // Unlike the one-argument overload, this asserts a non-null result and throws
        // NullPointerException if the utility returns null.
        return PreferenceUtility.getPreference(this@CommAppController, "C19Communicator.prefs", key, defValue)!!
    }

    fun getLongPrefs(key:String): Long {
        return PreferenceUtility.getLongPreference(this@CommAppController, "C19Communicator.prefs", key);
    }

    fun getLongPrefs(key:String,defValue:Long): Long {
        return PreferenceUtility.getLongPreference(this@CommAppController, "C19Communicator.prefs", key, defValue);
    }

    fun getBoolPrefs(key:String,defValue:Boolean): Boolean {
        return PreferenceUtility.getBoolPreference(this@CommAppController, "C19Communicator.prefs", key, defValue)
    }

    fun getMutableSetPrefs(key:String):Set<String> {
        return PreferenceUtility.getMutableSetPreference(this@CommAppController, "C19Communicator.prefs", key);
    }

    private fun removePrefs(key:String) {
        PreferenceUtility.removePreferences(this@CommAppController, "C19Communicator.prefs", key)
    }

    /**
     * Builds the user only when none is held and a non-empty "UserId" is stored; otherwise it
     * returns the current value, which may be null. isDoctor reads the role from preferences
     * rather than from this object.
     */
    private fun getSavedDoctor(): User? {
        if (currentUser == null) {
            if (getPrefs("UserId", "").isNotEmpty()) {
                currentUser = User(
                    id = getPrefs("UserId"),
                    email = getPrefs("UserEmail"),
                    name = getPrefs("UserName"),
                    phone = getPrefs("UserPhone"),
                    isPhoneVerified = getBoolPrefs("IsUserPhoneApproved", false)
                )

            }
        }
        return currentUser
    }

    /**
     * Keeps the user in memory and persists the token and the profile fields that getSavedDoctor,
     * isSessionActive and isDoctor read back; a null phone is stored as an empty string.
     */
    fun saveUserSession(response: DoctorResponse) {
        val accessToken = response.accessToken
        val user = response.doctor
        currentUser = user
        setPref("AccessToken", accessToken)
        setPref("UserId", user.id)
        setPref("UserEmail", user.email)
        setPref("UserName", user.name)
        setPref("UserPhone", user.phone ?: "")
        setPref("UserRole", user.role)
        setPref("IsUserPhoneApproved", user.isPhoneVerified)
    }

    /**
     * Removes the identity fields, both tokens and the device-registration flag, so
     * isSessionActive reports no session afterwards.
     */
    private fun clearUserSession() {
        removePrefs("UserId")
        removePrefs("UserEmail")
        removePrefs("UserName")
        removePrefs("UserPhone")

        removePrefs("IsDeviceRegistered")
        removePrefs("RefreshToken")
        removePrefs("AccessToken")
    }

    fun logoutUser() {
        clearUserSession()
        // The activity is started from the application context, so NEW_TASK is required; together
        // with CLEAR_TASK it clears the existing back stack, so Back cannot return to signed-in
        // screens.
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * A session counts as active only when both the stored user id and the access token are
     * non-empty.
     */
    fun isSessionActive(): Boolean {
        val id = getPrefs("UserId")
        val token = getPrefs("AccessToken")
        getBoolPrefs("IsUserPhoneApproved", false)
        return !(id.isEmpty() || token.isEmpty())
    }

    fun getSessionAccessToken(): String? {
        val token = getPrefs("AccessToken")
        // Maps an empty stored token to null, so callers such as makeRequestObservable pass null
        // instead of an empty string.
        return if (token.isNotEmpty()) token else null
    }

    //------------------------------------------------Registering Device For Push--------------------------------------------

    fun getDeviceRegistrationObservable(): Single<BasicResponse<JSONObject>>? {
        // Returns a Single only when a user id and a stored push token both exist. With no user it
        // does nothing. With no token it fetches one from Firebase, stores it, sends the request
        // itself and returns null, so a null result does not mean the registration failed.
        val userId = getPrefs("UserId", "")
        // When no "UniqueDeviceId" is stored, a new random UUID is used for this call; the UUID is
        // not saved here.
        val uniqueDeviceId = getPrefs("UniqueDeviceId", UUID.randomUUID().toString())
        val deviceToken = getPrefs("DeviceRegistrationToken", "")
        if (userId.isNotEmpty()) {
            if (deviceToken.isNotEmpty()) {
                return makeRequestObservable(uniqueDeviceId, deviceToken, userId)
            } else {
                // No stored push token yet: fetch one from Firebase and register asynchronously
                FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult?> {
                        override fun onComplete(task: Task<InstanceIdResult?>) {
                            // On failure only a log line is written and nothing is stored, so the
                            // next call tries the Firebase fetch again.
                            if (!task.isSuccessful) {
                                Log.d("TAG", "getInstanceId failed" + task.exception)
                                return
                            } else {
                                val token = task.result?.token ?: ""
                                if (token.isNotEmpty()) {
                                    // Saved before the request is sent, so later calls take the
                                    // direct branch even if this registration fails.
                                    setPref("DeviceRegistrationToken", token)
                                    makeRequestObservable(uniqueDeviceId, token, userId)?.subscribe(object :
                                        Consumer<BasicResponse<JSONObject>> {
                                        override fun accept(t: BasicResponse<JSONObject>) {
                                            // Set only when the request succeeds; clearUserSession
                                            // removes it on logout.
                                            setPref("IsDeviceRegistered", true)
                                            Log.d("TAG" , "Device Registered successfully")
                                        }
                                    }, object : Consumer<Throwable>{
                                        override fun accept(t: Throwable) {
                                            t.message?.let { Log.d("TAG" , it) }
                                        }
                                    })
                                }
                            }
                        }
                    })
            }

        }
        return null
    }

    internal fun makeRequestObservable(deviceUniqueId: String, deviceRegistrationToken: String, userId: String): Single<BasicResponse<JSONObject>>? {
        // Request body for registerDevice; appVersion and environment are fixed values, and lang
        // comes from the activity's current language.
        val map = hashMapOf<String, String>("deviceID" to deviceUniqueId,
            "token" to deviceRegistrationToken,
            "os" to "android",
            "lang" to BaseActivity.CURRENT_LANG,
            "appVersion" to "2.1",
            "deviceModel" to deviceName,
            "osVersion" to Build.VERSION.RELEASE,
            "environment" to "1"
        )
        Log.d("TAG", "Device Token = " + deviceRegistrationToken)
        // Authenticates with the current session token, which is null when none is stored; the
        // request runs on the IO scheduler and its result is delivered on the main thread.
        return ApiManger.newRequest<DoctorApiService>(DoctorApiService::class.java, instance.getSessionAccessToken())
            .registerDevice(userId, map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
