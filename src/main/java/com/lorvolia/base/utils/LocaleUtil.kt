/*
 * Switches the app's language at run time by changing the process default locale and the given
 * context's resource configuration.
 */
package com.lorvolia.base.utils

import android.content.Context
import java.util.Locale

object LocaleUtil {
    /**
     * Makes the language code the default locale and the context's, so strings and layout
     * direction loaded after this follow it.
     */
    fun setLocale(context: Context, code: String) {
        val locale = Locale(code)
        // Setting the default as well makes code that uses Locale.getDefault, such as
        // DateUtils.format's output, follow the new language.
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
