/*
 * Settings screen that shows the current language and a version label, lets the user switch
 * language through CustomLanguagePicker, and logs out. onCreate applies the stored language before
 * building views; the picker calls back into onLanguageSelected, which saves the new code, applies
 * it and restarts the screen through startForLocale. Both the toolbar home button and back leave
 * for PatientListActivity and finish this screen.
 */
package com.lorvolia.covid.comm.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.base.utils.extensions.startForLocale
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.app.CommAppController

class SettingsActivity : BaseActivity(), CustomLanguagePicker.LanguageSelectionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored locale is applied before super.onCreate and before any layout or string in
        // this method is loaded.
        CURRENT_LANG = CommAppController.instance.getCurrentLanguageCode()
        LocaleUtil.setLocale(this, CURRENT_LANG)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_settings)

        val langLbl = CommAppController.instance.getCurrentLanguageLabel()
        findViewById<CustomTextView>(R.id.tvLanguageSelected).text = langLbl

        // The version label is filled from a format string with the literal "2.1" passed in.
        findViewById<CustomTextView>(R.id.tvAppVersion).text =
            getString(R.string.lbl_version, "2.1")
    }

    override fun onLanguageSelected(selectedLocale: String) {
        // Choosing the language already in use returns early, so nothing is saved and the screen
        // is not restarted.
        if (CURRENT_LANG == selectedLocale) {
            return
        }
        CURRENT_LANG = selectedLocale
        val app = CommAppController.instance
        app.setCurrentLanguage(selectedLocale)
        LocaleUtil.setLocale(this, selectedLocale)
        // CURRENT_LANG is updated first, so the restarted screen and any repeat pick compare
        // against the new code.
        startForLocale(SettingsActivity::class, this)
    }

    fun btnChangeLanguageOnClick(view: View) {
        val pickerDialog = CustomLanguagePicker.newInstance(false)
        pickerDialog.show(supportFragmentManager, "LanguageDialog")
    }

    fun btnUpdateProfileOnClick(view: View) {
    }

    /**
     * Only asks the app controller to log out; this screen itself does not navigate or finish
     * here.
     */
    fun btnLogoutOnClick(view: View) {
        val app = CommAppController.instance
        app.logoutUser()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // Up uses start while back uses startAsNewTask, so the two exits reach the patient
                // list through different helpers.
                start(PatientListActivity::class, this)
                finish()
            }
        }

        // The home case still falls through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        startAsNewTask(PatientListActivity::class, this)
        finish()
    }
}
