/*
 * Three thin wrappers over the AppCompat text view, button and edit text, with no behavior of
 * their own. @JvmOverloads gives each the one- and two-argument constructors that code and layout
 * inflation call.
 */
package com.lorvolia.base.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

// The product's own text views, so its screens can be styled in one place.

class CustomTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)

class CustomButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs)

class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
