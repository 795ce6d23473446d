/*
 * Tests LiveCaptionRecorder directly against a service that is created but never started.
 * startCapture grants audio, inits the SDK, plays the given audio, sets the app key and starts the
 * projection with the stub consent, then waits until the caption window shows empty text. receive
 * feeds a made-up recognition result and idles 300 ms so the window updates. tearDown cancels the
 * capture and resets the SDK timeouts, which are global and would otherwise leak into later tests.
 */
package live.caption.speech

import android.Manifest
import android.app.Activity
import app.overlay.TestWindows.captionText
import app.overlay.TestWindows.idle
import app.overlay.TestWindows.runUntil
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.hiservice.text2speech.longrecognize.AudioToTextInfo
import com.hiservice.text2speech.longrecognize.InfoResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.PlayedAudio
import stubs.device.ScreenCaptureConsent

@RunWith(RobolectricTestRunner::class)
class LiveCaptionRecorderTest {
    private val recorder = LiveCaptionRecorder(Robolectric.buildService(LiveCaptionService::class.java).create().get())

    @After
    fun tearDown() {
        recorder.cancelCaption()
        LiveCaptionSdk.getInstance().destroy()
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = null
        LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION = null
    }

    private fun startCapture(vararg played: PlayedAudio.Part) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        LiveCaptionSdk.getInstance().init("key", "secret")
        PlayedAudio.play(*played)
        recorder.appKeyConfig = AppKey("key")
        recorder.startProjection(Activity.RESULT_OK, ScreenCaptureConsent.accepted())
        runUntil(3000) { captionText() == "" }
    }

    private fun receive(text: String, isFinal: Boolean, endMillis: Long, stability: Float) {
        // The end time is split into seconds and nanoseconds: 1200 ms gives 1 s and 200,000,000
        // ns.
        val endTime = InfoResult.ResultTime(endMillis / 1000, (endMillis % 1000 * 1_000_000).toInt())
        recorder.onReceive(AudioToTextInfo(listOf(InfoResult(isFinal, stability, listOf(InfoResult.Alternative(text)), endTime))))
        idle(300)
    }

    @Test
    fun `an interim result replaces the shown one only when it ends later or is more stable, and a final one is kept`() {
        startCapture()
        // "a" shows; "b" ends at the same time but is less stable and is dropped; "c" is more
        // stable and replaces it; "d" is more stable but ends earlier and is dropped; "e" ends
        // later and wins despite 0.1. The final is kept, and "f" then shows after it even though
        // it ends at 100 ms.
        receive("a", false, 1200, 0.6f)
        receive("b", false, 1200, 0.5f)
        assertEquals("a", captionText())
        receive("c", false, 1200, 0.9f)
        receive("d", false, 1100, 0.99f)
        assertEquals("c", captionText())
        receive("e", false, 1300, 0.1f)
        assertEquals("e", captionText())
        receive("final. ", true, 1400, 1f)
        receive("f", false, 100, 0.1f)
        assertEquals("final. f", captionText())
    }

    @Test
    fun `speech longer than the maximum duration is split into streams`() {
        // Short timeouts so the test is quick: streams can last at most 1 s and close after 0.5 s
        // of silence.
        LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION = 1000L
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 500L
        startCapture(PlayedAudio.voice(2500))
        // The voice never pauses, so the caption only reaches exactly two closed streams, each
        // with its own length, if the maximum duration splits it.
        runUntil(6000) { captionText()?.matches(Regex("(\\[en] \\d\\.\\d s heard\\. ){2}")) == true }
    }
}
