/*
 * Small helpers used across screens: toasts, error text, view visibility, string checks and
 * masking, and shortcuts for starting activities.
 */
package com.lorvolia.base.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lorvolia.base.R
import com.lorvolia.base.domain.models.Resource
import retrofit2.HttpException
import java.io.IOException
import kotlin.reflect.KClass

/**
 * requireContext throws if the fragment is not attached.
 */
fun Fragment.showToast(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
}

/**
 * The text of an error resource: its message, else its string, else a generic error.
 */
fun Context.errorText(resource: Resource<*>): String =
    resource.message ?: getString(resource.messageRes ?: R.string.err_went_wrong)

/**
 * The string resource that tells a user what a failed request means.
 */
fun Throwable.getMessageResValue(): Int = when {
    // Only a 401 HTTP error gets its own message; every other HTTP code falls through to the
    // generic error.
    this is HttpException && code() == 401 -> R.string.err_unauthorized
    // Retrofit reports network failures such as no connection or a timeout as IOException.
    this is IOException -> R.string.err_no_internet
    else -> R.string.err_went_wrong
}

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Callable on a null receiver: it gives false for null and for "".
 */
fun String?.isNotNullNorEmpty(): Boolean = !isNullOrEmpty()

/**
 * Hides all but the last four characters, e.g. "784-1990-1234567-1" gives "**************67-1".
 */
fun String.mask(): String = "*".repeat(maxOf(length - 4, 0)) + takeLast(4)

/**
 * With finish true, the current screen closes after the new one is launched, so Back skips it.
 */
fun start(cls: KClass<out Activity>, activity: Activity, finish: Boolean = false) {
    activity.startActivity(Intent(activity, cls.java))
    if (finish) activity.finish()
}

/**
 * Same as start without finishing, with the bundle copied into the intent's extras.
 */
fun start(cls: KClass<out Activity>, activity: Activity, extras: Bundle) {
    activity.startActivity(Intent(activity, cls.java).putExtras(extras))
}

/**
 * Starts the screen alone in a new task, so Back can't return to the screens before it.
 */
fun startAsNewTask(cls: KClass<out Activity>, activity: Activity) {
    activity.startActivity(
        Intent(activity, cls.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}

/**
 * Relaunches a screen after a language change, without a transition, so it loads in the new
 * locale.
 */
fun startForLocale(cls: KClass<out Activity>, activity: Activity) {
    start(cls, activity, true)
    // This must come right after startActivity and finish, so both the enter and the exit
    // animation are turned off.
    activity.overridePendingTransition(0, 0)
}
