/*
 * Runs as a foreground service driven by start intents, with all work delegated to one
 * LiveCaptionRecorder. A notification-click intent cancels the caption. Any other intent starts
 * the notification, resolves the key and secret, and starts screen projection with the code and
 * data sent by LiveCaptionActivity. Every path except a successful projection start ends with the
 * service leaving the foreground and stopping itself.
 */
package com.cylerex.livecaption.open

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import app.launcher.LiveCaptionLogger
import live.caption.speech.AppKey
import live.caption.speech.LiveCaptionRecorder

@RequiresApi(Build.VERSION_CODES.Q)
@Keep
class LiveCaptionService : Service() {

    companion object {
        const val KEY_CLICK_NOTIFICATION = "lc_click_notification"
    }

    /**
     * Returns a bare Binder that exposes no interface to clients.
     */
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    /**
     * Created lazily on the first start command, once the service context is ready, and reused by
     * later commands.
     */
    private val mLcServiceImpl by lazy {
        LiveCaptionRecorder(this@LiveCaptionService)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LiveCaptionLogger.printer.info(LiveCaptionSdk.TAG, "onStartCommand, flags is $flags, startId is $startId")
        mLcServiceImpl.onStartCommand(flags, startId)
        // Stays false for a null intent, a cancel, a notification failure or missing credentials,
        // and all of these stop the service.
        var requestResult = false
        intent?.apply {
            if(getBooleanExtra(KEY_CLICK_NOTIFICATION, false)){
                mLcServiceImpl.logMessage("cancelCaption")
                mLcServiceImpl.cancelCaption()
            }else{
                var startNotification = true
                try { 
                    mLcServiceImpl.startNotification()
                } catch (e: Exception){
                    e.printStackTrace()
                    startNotification = false
                }
                if(startNotification){
                    // An intent extra takes priority; the value stored by LiveCaptionSdk.init is
                    // the fallback.
                    val appKey = getStringExtra("appKey")
                        ?: LiveCaptionSdk.getInstance().impl?.appKey
                    val appSecret = getStringExtra("appSecret")
                        ?: LiveCaptionSdk.getInstance().impl?.appSecret
                    // If both values are missing, two separate callbacks fire, one with each error
                    // code.
                    if(appKey == null || appSecret == null){
                        LiveCaptionLogger.printer.log(LiveCaptionSdk.TAG, "param error: appKey is null(${appKey == null}), appSecret is null(${appSecret == null})")
                        if(appKey == null) {
                            LiveCaptionSdk.getInstance().impl?.callback?.callback(
                                LiveCaptionSdk.ERROR_CODE_APP_KEY,
                                "appKey is null"
                            )
                        }
                        if(appSecret == null) {
                            LiveCaptionSdk.getInstance().impl?.callback?.callback(
                                LiveCaptionSdk.ERROR_CODE_APP_SECRET,
                                "appSecret is null"
                            )
                        }
                    }else{
                        mLcServiceImpl.appKeyConfig = AppKey(appKey)
                        requestResult = mLcServiceImpl.startProjection(
                            getIntExtra("code", 0),
                            getParcelableExtra("data")
                        )
                    }
                }
            }
        }
        if (!requestResult) {
            mLcServiceImpl.logMessage("captionFailed")
            stopForeground(true)
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
