/*
 * Serves as the public entry point: a process-wide singleton that holds a CaptionLauncher with the
 * app key, app secret and an optional callback. init must run first. Until then, and after
 * destroy, the start, stop and result methods do nothing. startLiveCaption checks permissions and
 * then opens LiveCaptionActivity, which starts LiveCaptionService. The service reads its
 * credentials back through impl. Failures reach the callback as the negative ERROR_CODE_
 * constants.
 */
package com.cylerex.livecaption.open

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import app.launcher.CaptionLauncher
import app.launcher.LiveCaptionLogger
import kotlin.jvm.JvmField

@RequiresApi(Build.VERSION_CODES.Q)
@Keep
class LiveCaptionSdk private constructor(){
 
    /**
     * Null before init and after destroy; every method below checks this first.
     */
    private var mLiveCaptionSdkImpl: CaptionLauncher? = null

    internal val impl: CaptionLauncher?
        get() = mLiveCaptionSdkImpl

    companion object {
        @Keep
        const val RESULT_CODE_AUDIO = 10
    
        @JvmField
        @Keep
        var SPEECH_TIMEOUT_MUTE: Long? = null

        @JvmField
        @Keep
        var SPEECH_TIMEOUT_MAX_DURATION: Long? = null
        // Its own getter name keeps it from clashing with getInstance() on the JVM.
        @get:JvmName("lazyInstance")
        private val instance: LiveCaptionSdk by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LiveCaptionSdk()
        }
        @JvmStatic
        fun getInstance(): LiveCaptionSdk {
            return instance
        }

        const val TAG = "LiveCaptionSdk"

        const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
        const val ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE = -101
        const val ERROR_CODE_APP_KEY = -102
        const val ERROR_CODE_APP_SECRET = -103
        const val ERROR_CODE_UNKNOWN = -109

    }
 
    /**
     * Each call replaces the launcher, so earlier settings are dropped. Because the callback
     * defaults to null, failures are then only logged.
     */
    fun init(appKey:String, appSecret: String, callback: ICallback?=null) {
        mLiveCaptionSdkImpl = CaptionLauncher()
        // LiveCaptionService reads the key back from appKey when its intent has no "appKey"
        // extra.
        mLiveCaptionSdkImpl?.appKey = appKey
        mLiveCaptionSdkImpl?.appSecret = appSecret
        mLiveCaptionSdkImpl?.callback = callback
    }
    
fun startLiveCaption(context: Context){
        // Before init this returns silently, and no callback fires.
        val captionLauncher = mLiveCaptionSdkImpl?:return
        // The checks run in order, audio permission before overlay permission, so only the first
        // missing permission is reported.
        when{
            !captionLauncher.hasAllPermissions(context) ->{                
                Log.i(TAG, "startLiveCaption failed. lost permission:android.permission.RECORD_AUDIO!")
                mLiveCaptionSdkImpl?.callback?.callback(ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE, "Please open android.permission.RECORD_AUDIO first.")
            }
            !LiveCaptionUtil.canDrawOverlays(context) -> {
                Log.i(TAG, "startLiveCaption failed. can't draw overlays!")
                mLiveCaptionSdkImpl?.callback?.callback(ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, "Please open android.permission.SYSTEM_ALERT_WINDOW first.")
            }
           else -> {
               try {
                   val intent = Intent(context, LiveCaptionActivity::class.java).apply {
                       // NEW_TASK lets an application or service context start the activity, not
                       // only an activity context.
                       addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                   }
                   context.startActivity(intent)
               } catch (e: Exception){
                   e.printStackTrace()
                   Log.i(TAG, "startLiveCaption failed. Exception!", e)
                   // The exception message can be null, so the callback may receive null text.
                   mLiveCaptionSdkImpl?.callback?.callback(ERROR_CODE_UNKNOWN, e.message)
               }
           }
       }

    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val captionLauncher = mLiveCaptionSdkImpl

        // Only requestCode 10 (RESULT_CODE_AUDIO) is handled; any other code, or a missing init,
        // is ignored.
        if(null == captionLauncher || RESULT_CODE_AUDIO != requestCode)return

        if(resultCode != Activity.RESULT_OK){
            LiveCaptionLogger.printer.log(TAG, "onActivityResult, requestCode is $requestCode, resultCode is $resultCode")
        }else{
            // An accepted result is always reported as missing content
            LiveCaptionLogger.printer.log(TAG, "onActivityResult, content is null:true")
            mLiveCaptionSdkImpl?.callback?.callback(ERROR_CODE_UNKNOWN, "content is null")
        }
    }

    fun destroy() {
        // After this, the service can no longer fall back to the key and secret stored here.
        mLiveCaptionSdkImpl = null
    }

    fun stopLiveCaption(context: Context) {
        // Hands stopping over to the launcher's startClickService; this does nothing before init.
        mLiveCaptionSdkImpl?.startClickService(context)
    }
}
