/*
 * Checks splash routing and the login and sign-up flows end to end, against the stub API server
 * held by AppTestBase. login fills both fields of a fresh LoginActivity and taps the given button,
 * then returns the activity so its strings can be read. dialogMessage reads the text of the latest
 * AlertDialog. The tests assert on the next started intent, on toasts, on saved preferences and on
 * the server's own records. A change to preference keys or to server field names therefore breaks
 * them.
 */
package com.lorvolia.covid.comm

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.covid.comm.presentation.activities.LoginActivity
import com.lorvolia.covid.comm.presentation.activities.PatientListActivity
import com.lorvolia.covid.comm.presentation.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SplashLoginTest : AppTestBase() {

    /**
     * button is a view id, either R.id.btnLogin or R.id.btnSignUp, so the same helper covers both
     * flows.
     */
    private fun login(button: Int, login: String, password: String): LoginActivity {
        val activity = launch(LoginActivity::class.java).get()
        activity.findViewById<TextView>(R.id.etLogin).text = login
        activity.findViewById<TextView>(R.id.etPassword).text = password
        activity.findViewById<TextView>(button).performClick()
        return activity
    }

    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun paramedicLogsInToTheListAndARestartGoesStraightThere() {
        // Marking the language as chosen skips the first-run picker, so the splash goes on to
        // login.
        app.setPref("IsCommLangSelected", true)
        launch(SplashActivity::class.java)
        val toLogin = nextStarted()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)

        login(R.id.btnLogin, "paramedic", "paramedic123")
        assertEquals(PatientListActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("p1", app.getPrefs("UserId"))
        assertEquals("paramedic", app.getPrefs("UserRole"))
        assertTrue(app.isSessionActive())
        // Device registration completes after the list has been started, so the test waits for the
        // flag before it reads the token the server stored under the user's device field.
        waitFor { app.getBoolPrefs("IsDeviceRegistered", false) }
        assertEquals("device-token", server.find("p1")!!.getAsJsonObject("device").get("token").asString)

        // With a session saved, a new splash skips login and opens the list.
        launch(SplashActivity::class.java)
        assertEquals(PatientListActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStays() {
        val activity = login(R.id.btnLogin, "paramedic", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The server answers 401 to a wrong password, and the app shows that as err_unauthorized.
        assertEquals(activity.getString(R.string.err_unauthorized), ShadowToast.getTextOfLatestToast())
        assertNull(shadowApp.nextStartedActivity)
        assertFalse(app.isSessionActive())
    }

    @Test
    fun signUpAddsTheLoginAndATakenOneIsRefused() {
        login(R.id.btnSignUp, "newmedic", "pass1")
        assertEquals(PatientListActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("newmedic", app.getPrefs("UserName"))
        // Sign-up ids are random UUIDs, so this proves that the saved id is the one the server
        // made for the new user.
        assertEquals(app.getPrefs("UserId"), server.find(app.getPrefs("UserId"))!!.get("_id").asString)

        // Reusing a login gets 409 from the server, which the app shows as the generic
        // err_went_wrong rather than err_unauthorized.
        val activity = login(R.id.btnSignUp, "newmedic", "other")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.err_went_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun splashRoutesOfflineMaintenanceAndUpdate() {
        app.setPref("IsCommLangSelected", true)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be restored, because the later cases need a network.
        val connected = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = launch(SplashActivity::class.java).get()
        assertEquals(offline.getString(R.string.lbl_no_internet), dialogMessage())
        shadowOf(connectivity).setActiveNetworkInfo(connected)

        // Each setRemoteValues call replaces the whole map, so the maintenance flag is gone by the
        // time the version case runs.
        FirebaseRemoteConfig.setRemoteValues(mapOf(BaseActivity.KEY_UNDER_MAINTENANCE to true))
        launch(SplashActivity::class.java)
        assertEquals(MaintenanceActivity::class.java.name, nextStarted().component!!.className)

        // For the update dialog to show, 22 must be above this build's version code.
        FirebaseRemoteConfig.setRemoteValues(mapOf(BaseActivity.KEY_MIN_VERSION_CODE to 22))
        val update = launch(SplashActivity::class.java).get()
        // The update dialog appears only once the config fetch has completed, hence the wait.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(update.getString(R.string.lbl_update_needed), dialogMessage())
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }
}
