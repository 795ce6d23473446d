/*
 * Stand-in for the audio that other apps play on the device, which Robolectric lacks: what an
 * AudioRecord reads through Robolectric's ShadowAudioRecord. As on a device, read() blocks until
 * that much audio has played at the recorder's sample rate. Voice is a loud 440 Hz tone, silence
 * is zeros; after the last part, silence plays on.
 */
package stubs.device

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

class PlayedAudio private constructor(private val parts: List<Part>, private val sampleRate: Int) :
    ShadowAudioRecord.AudioRecordSource {

    class Part(val millis: Long, val voice: Boolean)

    private var startNanos = 0L
    private var samplesPlayed = 0L

    /**
     * isBlocking is ignored: every read sleeps until its samples have played, whereas an
     * AudioRecord read with READ_NON_BLOCKING returns at once with what is buffered.
     */
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (samplesPlayed == 0L) startNanos = System.nanoTime()
        for (i in 0 until sizeInBytes / 2) {
            val sample = if (isVoice(samplesPlayed * 1000 / sampleRate)) {
                (8000 * sin(2 * PI * 440 * samplesPlayed / sampleRate)).toInt()
            } else {
                0
            }
            // Samples are always written as 16-bit little-endian mono, whatever encoding or
            // channel count the AudioRecord was built with.
            audioData[offsetInBytes + 2 * i] = sample.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
            samplesPlayed++
        }
        val playedUntil = startNanos + samplesPlayed * 1_000_000_000L / sampleRate
        val wait = playedUntil - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        return sizeInBytes - sizeInBytes % 2
    }

    private fun isVoice(millis: Long): Boolean {
        var end = 0L
        for (part in parts) {
            end += part.millis
            if (millis < end) return part.voice
        }
        return false
    }

    companion object {
        fun voice(millis: Long) = Part(millis, true)

        fun silence(millis: Long) = Part(millis, false)

        private var sources = WeakHashMap<AudioRecord, PlayedAudio>()

        /**
         * The AudioRecords that have read since the last play.
         */
        fun records(): List<AudioRecord> = sources.let { synchronized(it) { it.keys.toList() } }

        /**
         * Every AudioRecord made from now on hears these parts from its first read on.
         */
        fun play(vararg parts: Part) {
            val sources = WeakHashMap<AudioRecord, PlayedAudio>().also { this.sources = it }
            ShadowAudioRecord.setSourceProvider { record ->
                synchronized(sources) { sources.getOrPut(record) { PlayedAudio(parts.toList(), record.sampleRate) } }
            }
        }
    }
}
