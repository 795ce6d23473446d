/*
 * Tests the LiveCaptionSdk singleton: init replacing the impl's settings, the checks
 * startLiveCaption makes before starting the consent activity, and what onActivityResult reports.
 * Every problem goes through the ICallback and is collected into reported in call order. tearDown
 * destroys the singleton, so each test starts uninitialised.
 */
package com.cylerex.livecaption.open

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LiveCaptionSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = LiveCaptionSdk.getInstance()
    private val reported = mutableListOf<Pair<Int, String?>>()
    private val callback = object : ICallback {
        override fun callback(code: Int, message: String?) {
            reported += code to message
        }
    }

    @After
    fun tearDown() = sdk.destroy()

    @Test
    fun `init keeps key, secret and callback, and a second init replaces them`() {
        sdk.init("key1", "secret1", null)
        // The second init wins: key, secret and callback all come from it.
        sdk.init("key2", "secret2", callback)
        assertEquals("key2", sdk.impl?.appKey)
        assertEquals("secret2", sdk.impl?.appSecret)
        assertSame(callback, sdk.impl?.callback)
    }

    @Test
    fun `start opens the consent activity in a new task`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        sdk.init("key", "secret", callback)
        sdk.startLiveCaption(app)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LiveCaptionActivity::class.java.name, started.component?.className)
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(emptyList<Pair<Int, String?>>(), reported)
    }

    @Test
    fun `start reports what stops it, and does nothing before init or after destroy`() {
        // Before init nothing is reported; after init, no audio permission gives its code; with
        // audio but no overlay permission, that code; with both, a throwing startActivity gives
        // ERROR_CODE_UNKNOWN with the exception message; after destroy, nothing again. Only one
        // code is reported per call, so the checks stop at the first failure, audio before
        // overlay.
        sdk.startLiveCaption(app)
        sdk.init("key", "secret", callback)
        sdk.startLiveCaption(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(false)
        sdk.startLiveCaption(app)
        ShadowSettings.setCanDrawOverlays(true)
        sdk.startLiveCaption(object : ContextWrapper(app) {
            override fun startActivity(intent: Intent?) = throw ActivityNotFoundException("no activity")
        })
        sdk.destroy()
        sdk.startLiveCaption(app)

        assertEquals(
            listOf(
                LiveCaptionSdk.ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE to "Please open android.permission.RECORD_AUDIO first.",
                LiveCaptionSdk.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE to "Please open android.permission.SYSTEM_ALERT_WINDOW first.",
                LiveCaptionSdk.ERROR_CODE_UNKNOWN to "no activity"
            ),
            reported
        )
        // No activity was started at all: the only start with both permissions went to the
        // throwing wrapper.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `an activity result is reported only for request code 10 after init, and only when accepted`() {
        // Before init nothing is reported, nor for request code 11, nor for a cancelled consent;
        // only an accepted one with an empty Intent reports ERROR_CODE_UNKNOWN with "content is
        // null".
        sdk.onActivityResult(LiveCaptionSdk.RESULT_CODE_AUDIO, Activity.RESULT_OK, null)
        sdk.init("key", "secret", callback)
        sdk.onActivityResult(11, Activity.RESULT_OK, null)
        sdk.onActivityResult(LiveCaptionSdk.RESULT_CODE_AUDIO, Activity.RESULT_CANCELED, null)
        sdk.onActivityResult(LiveCaptionSdk.RESULT_CODE_AUDIO, Activity.RESULT_OK, Intent())
        assertEquals(listOf(LiveCaptionSdk.ERROR_CODE_UNKNOWN to "content is null"), reported)
    }
}
