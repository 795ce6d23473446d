/*
 * Builds the window parameters for the caption overlays: an application overlay, which needs the
 * draw-over-apps permission, that never takes focus, so keys go to the app below.
 */
package app.overlay

import android.graphics.PixelFormat
import android.view.WindowManager

internal object OverlayParams {
    /**
     * A translucent window over other apps that takes no focus; callers set size, gravity and
     * position.
     */
    fun createLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
    }
}
