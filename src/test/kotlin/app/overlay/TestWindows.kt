/*
 * Test helpers that reach the overlay windows through Robolectric's window manager shadow and
 * drive the paused main looper by hand. withView returns the root view of the first window that
 * contains the id, so callers still call findViewById inside it.
 */
package app.overlay

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cylerex.livecaption.R
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The windows over other apps, and the main thread that the tests run by hand.
 */
object TestWindows {
    fun withView(id: Int): View? {
        val windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.firstOrNull { it.findViewById<View>(id) != null }
    }

    fun captionText(): String? = withView(R.id.lc_float_content)?.findViewById<TextView>(R.id.lc_float_content)?.text?.toString()

    /**
     * idle(0) runs only tasks already due; a larger value also moves the looper clock on and runs
     * tasks delayed until then.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the main thread beside the capture thread until the condition holds.
     */
    fun runUntil(timeoutMillis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // Each round sleeps in real time so the capture thread can progress, then moves the main
        // looper on by the same 20 ms; the timeout uses wall time and its failure shows the
        // caption on screen.
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out; caption text: ${captionText()}")
            Thread.sleep(20)
            idle(20)
        }
    }
}
