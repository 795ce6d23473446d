/*
 * Tests the consent activity: on setup it asks for the system screen-capture intent for a result,
 * and after an answer it finishes 300 ms later. answerConsent checks the request matches the
 * MediaProjectionManager intent, delivers the answer and shows the finish lands at exactly 300 ms,
 * not after 299 but after one more. An accepted answer forwards its code and data to
 * LiveCaptionService under the extras "code" and "data"; a refused one starts nothing.
 */
package com.cylerex.livecaption.open

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveCaptionActivityTest {

    private fun answerConsent(resultCode: Int, data: Intent?): LiveCaptionActivity {
        val activity = Robolectric.buildActivity(LiveCaptionActivity::class.java).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        val screenCapture = activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        assertEquals(screenCapture.component, consent.component)
        shadowOf(activity).receiveResult(consent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun `an accepted consent starts the service with its result, then the activity closes`() {
        val data = Intent()
        val activity = answerConsent(Activity.RESULT_OK, data)
        val service = shadowOf(activity).nextStartedService
        assertEquals(LiveCaptionService::class.java.name, service.component?.className)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0))
        // Robolectric doesn't parcel started intents, so the consent data arrives as the very same
        // object.
        assertSame(data, service.getParcelableExtra<Intent>("data"))
    }

    @Test
    fun `a refused consent starts nothing and the activity closes`() {
        val activity = answerConsent(Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).nextStartedService)
    }
}
