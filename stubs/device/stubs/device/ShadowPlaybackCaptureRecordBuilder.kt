/*
 * Stand-in for the device's playback capture, which Robolectric lacks: AudioRecord.Builder builds
 * a playback-capture recorder by registering an audio policy with the system. This shadow drops
 * the capture configuration and builds a plain AudioRecord, which reads what PlayedAudio plays.
 */
package stubs.device

import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(value = AudioRecord.Builder::class, isInAndroidSdk = false)
class ShadowPlaybackCaptureRecordBuilder {
    @RealObject
    private lateinit var realBuilder: AudioRecord.Builder

    @Implementation
    fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        ReflectionHelpers.setField(realBuilder, "mAudioPlaybackCaptureConfiguration", null)
        // Android's build() routes a capture configuration here; nulled, it builds a plain
        // recorder instead.
        return realBuilder.build()
    }
}
