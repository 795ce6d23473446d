/*
 * Exposes, as Java statics, an overlay permission check and the array of runtime permissions the
 * SDK needs.
 */
package com.cylerex.livecaption.open

import android.Manifest
import android.content.Context
import android.provider.Settings
import androidx.annotation.Keep
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class LiveCaptionUtil {
    companion object {
        @JvmStatic
        @Keep
        fun canDrawOverlays(context: Context):Boolean{
            return Settings.canDrawOverlays(context)
        }

        @JvmField
        @Keep
        val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.RECORD_AUDIO)
    }

}
