/*
 * Checks the shared helpers against fixed inputs: date parsing, differences and formatting,
 * masking of identifiers, mapping of errors to message text, and preference reads and writes
 * through the application controller.
 */
package com.lorvolia.covid.comm

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.errorText
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.base.utils.extensions.mask
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

class BaseLibraryTest : AppTestBase() {

    @Test
    fun datesDifferAndFormatAndABadDateGivesNull() {
        val start = DateUtils.toDate("2021-03-01T00:00:00.000Z")!!
        val end = DateUtils.toDate("2021-03-03T05:06:07.000Z")!!
        // The difference reads as days, hours, minutes and seconds, here 2, 5, 6 and 7; reversing
        // the arguments negates every part.
        assertEquals("2,5,6,7", DateUtils.getDifference(start, end))
        assertEquals("-2,-5,-6,-7", DateUtils.getDifference(end, start))
        assertEquals("Mar 1, 2021", DateUtils.format("2021-03-01T10:00:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, yyyy"))
        // Input that doesn't match the pattern gives null rather than throwing.
        assertNull(DateUtils.format("01/03/2021", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, yyyy"))
        assertNull(DateUtils.toDate("yesterday"))
    }

    @Test
    fun maskShowsOnlyTheLastFourCharacters() {
        // The 18-character value keeps its last four characters, and the 14 before them become
        // asterisks.
        assertEquals("**************67-1", "784-1990-1234567-1".mask())
        // A three-character value comes back unchanged.
        assertEquals("123", "123".mask())
    }

    @Test
    fun errorsReadAsTheirTextOrString() {
        assertEquals("Patient not found", app.errorText(Resource.error<Unit>("Patient not found")))
        // A 401 response maps to err_unauthorized, which errorText resolves to its string.
        val unauthorized = HttpException(Response.error<Unit>(401, ResponseBody.create(MediaType.get("application/json"), "{}")))
        assertEquals(app.getString(R.string.err_unauthorized), app.errorText(Resource.error<Unit>(unauthorized.getMessageResValue())))
        // An IOException maps to the no-internet message and any other exception to the generic
        // one; a null message also falls back to the generic text.
        assertEquals(R.string.err_no_internet, IOException("down").getMessageResValue())
        assertEquals(R.string.err_went_wrong, IllegalStateException().getMessageResValue())
        assertEquals(app.getString(R.string.err_went_wrong), app.errorText(Resource.error<Unit>(null as String?)))
    }

    @Test
    fun preferencesRoundTripThroughTheController() {
        // An unset string preference reads as empty.
        assertEquals("", app.getPrefs("UserName"))
        assertEquals("en", app.getCurrentLanguageCode())
        app.setCurrentLanguage("ar")
        assertEquals("العربية", app.getCurrentLanguageLabel())
        // A list is stored as a set, so the duplicate collapses.
        app.setPref("Codes", arrayListOf("en", "en", "ar"))
        assertEquals(setOf("en", "ar"), app.getMutableSetPrefs("Codes"))
        app.setPref("Seen", 42L)
        assertEquals(42L, app.getLongPrefs("Seen"))
        // A missing long preference returns the default passed in.
        assertEquals(7L, app.getLongPrefs("Missing", 7L))
    }
}
