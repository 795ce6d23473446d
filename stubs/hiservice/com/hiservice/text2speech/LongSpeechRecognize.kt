/*
 * Stand-in for the speech-recognition service's client library, which no registry serves. It is
 * no recognizer: a stream's transcript says what it was sent, the language and the seconds of
 * LINEAR16 audio heard, so captioning can run end to end without the service.
 */
package com.hiservice.text2speech

import com.hiservice.text2speech.longrecognize.AudioInfo
import com.hiservice.text2speech.longrecognize.AudioToTextInfo
import com.hiservice.text2speech.longrecognize.InfoResult
import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream
import java.util.Locale

private var receiver: IReceiveStream? = null
private var streamOpen = false
private var heardNanos = 0L
private var sends = 0
private var languageCode = ""

/**
 * Opens a stream whose results go to receiveStream.
 */
fun longSpeechRecognizeStart(receiveStream: IReceiveStream) {
    receiver = receiveStream
    streamOpen = true
    heardNanos = 0L
    sends = 0
}

/**
 * Adds the audio to the open stream and reports an interim result for all heard so far; without an
 * open stream, reports onError.
 */
fun longSpeechRecognizeSend(appKey: String, audioInfo: AudioInfo) {
    val stream = receiver ?: throw IllegalStateException("no stream was started")
    if (!streamOpen) {
        stream.onError(IllegalStateException("send for $appKey with no open stream"))
        return
    }
    // LINEAR16: two bytes a sample.
    heardNanos += audioInfo.audioContent.size / 2 * 1_000_000_000L / audioInfo.sampleRateHertz
    sends++
    languageCode = audioInfo.languageCode
    stream.onReceive(heardResult(false, 1f - 1f / (sends + 1)))
}

/**
 * Closes the open stream: one final result when it heard audio, then onCompleted.
 */
fun longSpeechRecognizeStop() {
    val stream = receiver ?: return
    if (!streamOpen) return
    streamOpen = false
    if (sends > 0) {
        stream.onReceive(heardResult(true, 1f))
    }
    stream.onCompleted()
}

private fun heardResult(isFinal: Boolean, stability: Float): AudioToTextInfo {
    val seconds = String.format(Locale.ROOT, "%.1f", heardNanos / 1e9)
    val transcript = if (isFinal) "[$languageCode] $seconds s heard. " else "[$languageCode] $seconds s"
    return AudioToTextInfo(
        listOf(
            InfoResult(
                isFinal,
                stability,
                listOf(InfoResult.Alternative(transcript)),
                InfoResult.ResultTime(heardNanos / 1_000_000_000L, (heardNanos % 1_000_000_000L).toInt())
            )
        )
    )
}
