/*
 * Stand-in for the system's screen-capture consent dialog, which Robolectric lacks: the data of an
 * accepted consent, carrying an IMediaProjection binder that is valid, may project audio and notes
 * when it is stopped.
 */
package stubs.device

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import java.lang.reflect.Proxy

object ScreenCaptureConsent {
    private const val DESCRIPTOR = "android.media.projection.IMediaProjection"

    /**
     * Whether the projection of the last accepted consent has been stopped.
     */
    @Volatile
    var stopped = false

    fun accepted(): Intent {
        stopped = false
        val binder = Binder()
        val type = Class.forName(DESCRIPTOR)
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                method.name == "asBinder" -> binder
                // stop only sets the flag; registered callbacks are never told, whereas the
                // system's projection tells them it stopped.
                method.name == "stop" -> { stopped = true; null }
                method.name == "canProjectAudio" || method.name == "isValid" -> true
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        }
        binder.attachInterface(projection as IInterface, DESCRIPTOR)
        return Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
        })
    }
}
