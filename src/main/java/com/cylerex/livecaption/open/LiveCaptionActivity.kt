/*
 * Shows a screen capture consent prompt as soon as it is created. If the user accepts, it starts
 * LiveCaptionService in the foreground with the result code and data as extras. On either outcome
 * it finishes itself 300 ms later. Window transitions are turned off at each step, so the activity
 * shows no animation.
 */
package com.cylerex.livecaption.open

import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.launcher.LiveCaptionLogger

@RequiresApi(Build.VERSION_CODES.Q)
open class LiveCaptionActivity : AppCompatActivity() {

    /**
     * Registered while the activity is being constructed, because the launcher must be registered
     * before the activity reaches STARTED.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onScreenCaptureResult(this, result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
       // The window is set up before super.onCreate, so the status bar is transparent and content
       // is laid out under it from the first frame.
       window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)
        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        resultLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun finishActivity(activity: LiveCaptionActivity){
        activity.finish()
    }

    companion object {
        /**
         * Lives in the companion, so the activity arrives as a parameter instead of through this.
         */
        fun onScreenCaptureResult(activity:LiveCaptionActivity, result: ActivityResult) {
            val resultCode = result.resultCode
            val content = result.data
            if (resultCode == RESULT_OK) {
                val intent = Intent(
                    activity,
                    LiveCaptionService::class.java
                )
                // The service reads these values back under the same keys, "code" and "data", to
                // start projection.
                intent.putExtra("code", resultCode)
                intent.putExtra("data", content)
                activity.startForegroundService(intent)
            } else {
                LiveCaptionLogger.printer.log(LiveCaptionSdk.TAG, "onActivityResult, resultCode is $resultCode")
            }
            // Runs on both paths and posts to the main looper, so the finish always comes 300 ms
            // after the result is handled.
            Handler(Looper.getMainLooper()).postDelayed({ activity.finishActivity(activity)}, 300)
        }
    }
}
