/*
 * Converts a Drawable into a Bitmap through a companion function that delegates to the AndroidX
 * toBitmap extension.
 */
package com.alvonor.alvonor.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap

class BitmapUtils {

    companion object{
        fun toBitmap(drawable: Drawable): Bitmap {
            return drawable.toBitmap()
        }
    }
}
