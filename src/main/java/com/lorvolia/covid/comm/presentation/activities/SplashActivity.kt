/*
 * Entry screen that first forces a language choice on a first run, then checks connectivity and
 * remote config, and after a short delay routes to the patient list, the login screen, or a call
 * or chat screen named by notification extras. isLanguageSelected, read from preferences, gates
 * all of onResume, and choosing a language saves the flag and restarts this activity so the new
 * instance passes that gate. The routing delay is a timer held in a CompositeDisposable that is
 * cleared on pause and started again on each resume. A chat opened from a notification is started
 * for a result, and onActivityResult then moves on to the patient list.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.content.Intent
import android.os.Bundle

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.enums.Role
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.CallerInfo
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.NetworkUtil
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForLocale
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.CommAppController
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class SplashActivity : BaseActivity(), CustomLanguagePicker.LanguageSelectionListener {

    /**
     * While false, onResume does nothing, so the language picker is the only way forward.
     */
    private var isLanguageSelected: Boolean = false
    private val disposable = CompositeDisposable()
    /**
     * Request code for the ChatActivity launched from a chat notification; onActivityResult
     * matches on it.
     */
    private val REQUEST_NOTIFICATION = 23

    override fun onCreate(savedInstanceState: Bundle?) {
        CURRENT_LANG = CommAppController.instance.getCurrentLanguageCode()
        LocaleUtil.setLocale(this, CURRENT_LANG)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        isLanguageSelected =  CommAppController.instance.getBoolPrefs("IsCommLangSelected", false)

        if (!isLanguageSelected) {
            val pickerDialog = CustomLanguagePicker.newInstance(false)
            // Not cancelable, so the dialog cannot be dismissed without picking a language.
            pickerDialog.isCancelable = false
            pickerDialog.show(supportFragmentManager, "LanguagePicker")
        }
    }

    override fun onPause() {
        super.onPause()
        // clear() keeps the container usable so onResume can start the timer again
        disposable.clear()
    }

    override fun onResume() {
        super.onResume()
        if(!isLanguageSelected) return

        if (!NetworkUtil.isNetworkAvailable(this)) {
            // With no network the dialog is shown, and neither the config fetch nor the timer
            // starts.
            showNetworkConnectivityDialog(this)
            return
        }

        // A failed fetch or maintenance opens MaintenanceActivity, a needed update (checked with
        // 21 as given) shows the update dialog and stops there, and any other result calls
        // startApp.
        getFirebaseRemoteConfigs { isSuccess, remoteConfig ->
            if (isSuccess) {
                if (remoteConfig.isResponderUnderMaintenance()) {
                    start(MaintenanceActivity::class, this)
                } else if (remoteConfig.isResponderAppUpdateNeeded(21)) {
                    showUpdateAppDialog("ae.gov.dha.covid19.paramedic", this)
                } else {
                    startApp()
                }
            } else
                start(MaintenanceActivity::class, this)
        }
    }


    override fun onLanguageSelected(selectedLocale: String) {
        // The flag is saved before the restart, so the recreated splash skips the picker and
        // onResume proceeds.
        CommAppController.instance.setPref("IsCommLangSelected", true)
        CommAppController.instance.setCurrentLanguage(selectedLocale)
        LocaleUtil.setLocale(this, selectedLocale)
        startForLocale(SplashActivity::class, this)
    }

    private fun startApp() {
        // A 1000 ms timer whose result is delivered on the main thread, since its handler starts
        // activities; onPause cancels it through the container.
        disposable.add(
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (CommAppController.instance.isSessionActive()) {
                        // With extras and a known user id, routing goes to
                        // moveToNotifiedDestination. When that opens a screen, return@subscribe
                        // skips the default start below.
                        intent.extras?.let {
                            CommAppController.instance.currentUser?.id?.let { myId ->
                                if (moveToNotifiedDestination(it, myId)) return@subscribe
                            }
                        }
                        start(PatientListActivity::class, this, true)
                    } else {
                        start(LoginActivity::class, this, true)
                    }
                }
        )
    }

    /** Returns whether a screen was opened; when not, the splash goes on to the patient list. */
    private fun moveToNotifiedDestination(extras: Bundle, userId: String): Boolean {
        // These defaults leave action empty, so no screen is opened unless one of the two extras
        // schemes is present.
        var action = ""
        var payload = ""
        var notificationId = 0
        var isFromNotification = false

        // Two extras schemes: the NotificationAction one carries four keys, while the
        // action/payload one carries two and leaves notificationId at 0. Each key read must be
        // present with that exact type, or the cast throws.
        if (extras.containsKey("NotificationAction")) {
            action = extras.get("NotificationAction") as String
            payload = extras.get("NotificationPayload") as String
            notificationId = extras.get("NotificationId") as Int
            isFromNotification = extras.get("IsFromNotification") as Boolean
        } else if (extras.containsKey("action")) {
            action = extras.get("action") as String
            payload = extras.get("payload") as String
        }

        if (action.isNotEmpty()) {
            // Compared ignoring case, so "call_start" also matches.
            if (action.equals("CALL_START", true)) {
                // The payload must be JSON with an "ejson" object holding senderName, or the
                // org.json getters throw JSONException.
                val payloadJson = JSONObject(payload)
                val ejson = payloadJson.getJSONObject("ejson")
                val name = ejson.getString("senderName")
                // If a video call is already running, the call notification is dropped.
                if (!IS_VIDEO_CALL_RUNNING) {
                    val bundle = Bundle()
                    val callSession: CallSession =
                        Gson().fromJson(ejson.toString(), CallSession::class.java)
                    // callType is set to 2 after parsing, whatever the JSON held.
                    callSession.callType = 2
                    bundle.putParcelable("CallSession", callSession)
                    bundle.putInt("NotificationId", notificationId)
                    bundle.putString("ExtrasAuthToken", CommAppController.instance.getSessionAccessToken())
                    bundle.putString("UserName", name)
                    start(IncomingOutgoingCallActivity::class, this, bundle)
                    // Returning true makes startApp skip its default patient-list start; if a
                    // video call is running, this branch falls through to false and the splash
                    // opens the patient list instead.
                    finish()
                    return true
                }
            } else if (action.equals("CHAT_MESSAGE", true)) {
                val payloadJson = JSONObject(payload)
                val eJson = payloadJson.getJSONObject("ejson")
                val senderId = eJson.getString("senderId")
                val senderName = eJson.getString("senderName")
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("MyId", userId)
                intent.putExtra("ReceiverId", senderId)
                // The sender id fills both ReceiverId and PatientId.
                intent.putExtra("PatientId", senderId)
                intent.putExtra("UserName", senderName)
                val session = makeCallSession(senderId)
                // When there is no current user, makeCallSession returns null and the CallSession
                // extra is left out.
                session?.let {
                    intent.putExtra("CallSession", it)
                }
                intent.putExtra("Token", CommAppController.instance.getSessionAccessToken())
                // The splash is not finished here; it waits for the chat's result in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_NOTIFICATION)
                return true
            }
        }
        return false
    }

    /**
     * Puts the current user in the doctor slot with the PARAMEDIC role and the receiver in the
     * patient slot with the USER role; shardId joins the receiver id and then the caller id, so
     * receiver "b7" and caller "a1" give "b7a1".
     */
    private fun makeCallSession(receiverId: String): CallSession? {
        val currentUser = CommAppController.instance.currentUser ?: return null
        val callerInfo = CallerInfo(currentUser.id, currentUser.name, Role.PARAMEDIC.toString())
        val receiverInfo = CallerInfo(receiverId, currentUser.name, Role.USER.toString())
        val shardId = receiverInfo.userId + callerInfo.userId
        return CallSession(
            doctor = callerInfo,
            patient = receiverInfo,
            name = "CALL_START",
            shardId = shardId
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK for the chat request opens the patient list; any other result leaves
            // the splash on screen.
            if (requestCode == REQUEST_NOTIFICATION) {
                start(PatientListActivity::class, this, true)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
