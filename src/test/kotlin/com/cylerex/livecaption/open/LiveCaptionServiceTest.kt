/*
 * Runs LiveCaptionService from a start intent carrying the consent code and data, as
 * LiveCaptionActivity sends it, through capture of played audio to captions on screen. setUp
 * grants both permissions and inits the SDK with a callback that records the codes; tearDown
 * destroys the SDK. The expected captions name the language and the voice length, as in "[en] 1.0
 * s heard. ", so each assertion shows which language a stream used and how much voice it got.
 */
package com.cylerex.livecaption.open

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.overlay.TestWindows.captionText
import app.overlay.TestWindows.idle
import app.overlay.TestWindows.runUntil
import app.overlay.TestWindows.withView
import com.cylerex.livecaption.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import stubs.device.PlayedAudio
import stubs.device.ScreenCaptureConsent

@RunWith(RobolectricTestRunner::class)
class LiveCaptionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = LiveCaptionSdk.getInstance()
    private val reported = mutableListOf<Int>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        sdk.init("key", "secret", object : ICallback {
            override fun callback(code: Int, message: String?) {
                reported += code
            }
        })
    }

    @After
    fun tearDown() = sdk.destroy()

    private fun start(data: Intent?): ServiceController<LiveCaptionService> {
        val intent = Intent(app, LiveCaptionService::class.java)
            .putExtra("code", Activity.RESULT_OK)
            .putExtra("data", data)
        return Robolectric.buildService(LiveCaptionService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun `played voice is captioned in the chosen language until captions are stopped`() {
        // The 2.5 s silence is longer than the 2 s SPEECH_TIMEOUT_MUTE, so the first stream closes
        // before the second voice starts.
        PlayedAudio.play(PlayedAudio.voice(1000), PlayedAudio.silence(2500), PlayedAudio.voice(1000))
        val service = start(ScreenCaptureConsent.accepted())
        // Kept now because the stop intent is checked against the notification's content intent.
        val notification = shadowOf(service.get()).lastForegroundNotification

        // Voice opens a stream; its interim text shows, then the silence closes it with the final one.
        runUntil(3000) { captionText() == "[en] 1.0 s" }
        runUntil(3000) { captionText() == "[en] 1.0 s heard. " }

        withView(R.id.lc_language_tv_click)!!.findViewById<View>(R.id.lc_language_tv_click)!!.performClick()
        idle()
        val list = withView(R.id.lc_float_language_list)!!.findViewById<RecyclerView>(R.id.lc_float_language_list)!!
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.lc_language_name)!!.text == "Dutch" }.performClick()
        // The second voice is captioned in Dutch and appended after the English final.
        runUntil(5000) { captionText() == "[en] 1.0 s heard. [nl] 1.0 s heard. " }

        // Taken before the stop so their release can be checked after it.
        val records = PlayedAudio.records()
        sdk.stopLiveCaption(app)
        val stop = shadowOf(app).nextStartedService
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // extra is checked on its own below.
        assertTrue(stop.filterEquals(shadowOf(notification.contentIntent).savedIntent))
        assertTrue(stop.getBooleanExtra(LiveCaptionService.KEY_CLICK_NOTIFICATION, false))
        service.withIntent(stop).startCommand(0, 2)
        idle()
        assertNull(withView(R.id.lc_float_content))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Capture ends after its current read, releasing the recorder and the projection.
        runUntil(3000) { ScreenCaptureConsent.stopped && records.all { it.state == AudioRecord.STATE_UNINITIALIZED } }
        // Only one AudioRecord read audio, even across two streams and a language switch.
        assertEquals(1, records.size)
        // Nothing went wrong along the way: the callback got no code.
        assertEquals(emptyList<Int>(), reported)
    }

    @Test
    fun `a start without a usable consent or secret stops the service`() {
        // A bare Intent lacks the projection binder that ScreenCaptureConsent.accepted puts in it,
        // and no error code is reported for it.
        assertTrue(shadowOf(start(Intent()).get()).isStoppedBySelf)
        // Nulling the secret after init makes the next start report ERROR_CODE_APP_SECRET once and
        // stop the service.
        sdk.impl?.appSecret = null
        assertTrue(shadowOf(start(ScreenCaptureConsent.accepted()).get()).isStoppedBySelf)
        assertEquals(listOf(LiveCaptionSdk.ERROR_CODE_APP_SECRET), reported)
    }
}
