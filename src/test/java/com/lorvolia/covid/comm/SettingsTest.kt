/*
 * Drives SplashActivity and SettingsActivity under Robolectric to check how the language is chosen
 * and how logout works. Each test launches an activity through AppTestBase, then clicks views or
 * taps a row in a list dialog. It then checks three things: the app's saved preferences, the class
 * of the next started intent, and whether the activity is finishing. picker looks up a dialog
 * fragment by its tag, pick taps one of its rows by label, and started asserts which activity was
 * launched.
 */
package com.lorvolia.covid.comm

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lorvolia.covid.comm.presentation.activities.LoginActivity
import com.lorvolia.covid.comm.presentation.activities.SettingsActivity
import com.lorvolia.covid.comm.presentation.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestBase() {

    /**
     * Returns null when no fragment with that tag is attached; the tests rely on this to prove
     * that a picker was not shown.
     */
    private fun picker(activity: FragmentActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** Picks a language in the open picker as a user taps it. */
    private fun pick(activity: FragmentActivity, tag: String, label: String) {
        val list = (picker(activity, tag)!!.dialog as AlertDialog).listView
        // Finds the row by its displayed label rather than its position, so the order of the
        // adapter's rows does not matter; first throws if no row has that label.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        shadowOf(list).performItemClick(index)
        waitFor { true }
    }

    private fun started(cls: Class<out Activity>) = assertEquals(cls.name, nextStarted().component!!.className)

    @Test
    fun firstRunPickIsStoredAndTheNextStartSkipsThePicker() {
        val splash = launch(SplashActivity::class.java).get()
        // The first-run picker cannot be dismissed, and nothing is started until a language is
        // picked.
        assertFalse(picker(splash, "LanguagePicker")!!.isCancelable)
        assertNull(shadowApp.nextStartedActivity)

        pick(splash, "LanguagePicker", "العربية")
        assertTrue(app.getBoolPrefs("IsCommLangSelected", false))
        assertEquals("ar", app.getCurrentLanguageCode())
        // After the pick, the splash starts itself again instead of moving on.
        started(SplashActivity::class.java)

        // This second launch finds IsCommLangSelected already set, so no picker is attached and,
        // with nobody signed in, it goes to login.
        val next = launch(SplashActivity::class.java).get()
        assertNull(picker(next, "LanguagePicker"))
        started(LoginActivity::class.java)
    }

    @Test
    fun settingsChangesTheLanguageAndTheSameOneIsANoOp() {
        signIn("paramedic", "paramedic123")
        val settings = launch(SettingsActivity::class.java).get()
        assertEquals("English", settings.findViewById<TextView>(R.id.tvLanguageSelected).text.toString())
        assertEquals("Version 2.1", settings.findViewById<TextView>(R.id.tvAppVersion).text.toString())

        settings.findViewById<TextView>(R.id.btnChangeLanguage).performClick()
        waitFor { true }
        pick(settings, "LanguageDialog", "English")
        // Picking the language already in use starts nothing and keeps Settings open.
        assertNull(shadowApp.nextStartedActivity)
        assertFalse(settings.isFinishing)

        settings.findViewById<TextView>(R.id.btnChangeLanguage).performClick()
        waitFor { true }
        pick(settings, "LanguageDialog", "العربية")
        assertEquals("ar", app.getCurrentLanguageCode())
        // A different language finishes Settings and starts a new intent; launching that intent
        // proves the new screen shows Arabic labels.
        val relaunch = nextStarted()
        assertTrue(settings.isFinishing)
        val again = launch(SettingsActivity::class.java, relaunch).get()
        assertEquals("العربية", again.findViewById<TextView>(R.id.tvLanguageSelected).text.toString())
        assertEquals("الإعدادات", again.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
    }

    @Test
    fun logoutClearsTheSessionAndLeavesLoginAlone() {
        signIn("paramedic", "paramedic123")
        val settings = launch(SettingsActivity::class.java).get()
        settings.findViewById<TextView>(R.id.btnLogout).performClick()
        assertFalse(app.isSessionActive())
        assertEquals("", app.getPrefs("UserId"))
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // CLEAR_TASK drops the back stack, so Back from login cannot return to the signed-in
        // screens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
