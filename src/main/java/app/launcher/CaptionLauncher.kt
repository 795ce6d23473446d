/*
 * Holds caption settings and offers two helpers on Android Q or later: one sends
 * LiveCaptionService a start request flagged as a notification click, and the other checks the
 * SDK's required permissions.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.LiveCaptionUtil

@RequiresApi(Build.VERSION_CODES.Q)
class CaptionLauncher {
    var displayText = ""
    var appKey = ""
    var appSecret: String? = null
    var callback: ICallback? = null

    /**
     * Tells the caption service that its notification was clicked.
     */
    fun startClickService(context: Context) {
        // The request carries a single extra, lc_click_notification, set to true.
        context.startService(Intent(context, LiveCaptionService::class.java).apply {
            putExtra("lc_click_notification", true)
        })
    }

    fun hasAllPermissions(context: Context): Boolean {
        // Returns false at the first permission that is not granted. Returns true only when every
        // listed permission is granted, which includes an empty list.
        LiveCaptionUtil.PERMISSIONS_REQUIRED.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
