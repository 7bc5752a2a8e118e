/*
 * Turns a Base64 string into a Bitmap by decoding it to bytes and letting BitmapFactory detect the
 * image type.
 */
package com.lorvolia.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object ScalingUtilities {
    /**
     * Decodes a Base64 image (PNG or JPEG); null when it holds no image.
     */
    fun getBitmapFromBase64(value: String): Bitmap? {
        // Text that isn't valid Base64 throws IllegalArgumentException here instead of returning
        // null.
        val bytes = Base64.decode(value, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
