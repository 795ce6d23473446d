/*
 * Runs the whole caption flow under Robolectric, the way a host app would: grant both permissions,
 * init the SDK, start captions, then answer each step the platform would. Robolectric only records
 * what the SDK starts, so each activity and service is built from its recorded intent and driven
 * by hand. runFor pumps the main looper in real time while the capture thread reads the played
 * audio, printing each new caption. Stopping delivers a second start command to the same service,
 * after which it should have stopped itself.
 */
package example

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cylerex.livecaption.R
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionActivity
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.device.PlayedAudio
import stubs.device.ScreenCaptureConsent
import java.time.Duration

/**
 * A host app's part in live captions. Robolectric plays the Android device: it starts what the SDK
 * starts, shows the consent dialog (answered OK here) and plays audio (stubs/device).
 */
@RunWith(RobolectricTestRunner::class)
class LiveCaptionExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The window manager shadow keeps every view added to it; captionText reads the overlay from
     * there.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    @Test
    fun run() {
        // What the user grants: record audio, draw over other apps.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        // Other apps play voice, a silence longer than SPEECH_TIMEOUT_MUTE (2 s), then voice again.
        PlayedAudio.play(PlayedAudio.voice(1000), PlayedAudio.silence(2500), PlayedAudio.voice(1500))

        // Init has to come before start: LiveCaptionSdkTest shows that a start before init reports
        // nothing and starts nothing.
        LiveCaptionSdk.getInstance().init("example-key", "example-secret", object : ICallback {
            override fun callback(code: Int, message: String?) = println("callback: $code $message")
        })
        LiveCaptionSdk.getInstance().startLiveCaption(app)

        // The SDK's start only lands as an intent on the app shadow; building the activity from it
        // and calling setup runs it up to resume, which requests the consent.
        val activity = Robolectric.buildActivity(LiveCaptionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Answering OK with the stub's projection data makes the activity start the service with
        // that data and finish 300 ms later.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureConsent.accepted())
        // Robolectric doesn't run started services either, so this one is built from its recorded
        // intent and given start id 1.
        val service = Robolectric.buildService(LiveCaptionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        // The played parts last 5 s; 8 s leaves room for the last stream to close and its final
        // text to show.
        runFor(Duration.ofSeconds(8))
        LiveCaptionSdk.getInstance().stopLiveCaption(app)
        // stopLiveCaption only sends the service a new intent; delivering it as start id 2 is what
        // makes the service close the overlay and stop itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        runFor(Duration.ofSeconds(1))
        println("caption window shown: ${captionText() != null}, service stopped: ${shadowOf(service.get()).isStoppedBySelf}")
    }

    /**
     * Runs the main thread for that long, printing the caption window's text whenever it changes.
     */
    private fun runFor(duration: Duration) {
        var shown: String? = null
        val end = System.nanoTime() + duration.toNanos()
        while (System.nanoTime() < end) {
            // The real sleep lets the capture thread, which reads audio at real-time pace, run
            // alongside; idleFor then moves the main looper's clock by the same 50 ms so posted UI
            // updates run.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val text = captionText()
            if (text != null && text != shown) println("caption: $text")
            shown = text
        }
    }

    /**
     * Only visible windows count, because the caption window can stay added but hidden, as it is
     * while the language menu is open.
     */
    private fun captionText(): String? = windows.views
        .filter { it.visibility == View.VISIBLE }
        .firstNotNullOfOrNull { it.findViewById<TextView>(R.id.lc_float_content) }?.text?.toString()
}
