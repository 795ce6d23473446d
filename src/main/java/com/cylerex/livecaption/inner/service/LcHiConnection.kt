/*
 * Wraps the long speech recognition calls as extension functions on AppKey, each forwarding
 * straight to a library function. Only the send wrapper uses the receiver, taking its appKey for
 * each audio chunk; start and stop use nothing from it. @Keep keeps these functions from being
 * removed or renamed during shrinking.
 */
package com.cylerex.livecaption.inner.service

import androidx.annotation.Keep
import com.hiservice.text2speech.longrecognize.AudioInfo
import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream
import com.hiservice.text2speech.longSpeechRecognizeSend
import com.hiservice.text2speech.longSpeechRecognizeStart
import com.hiservice.text2speech.longSpeechRecognizeStop
import live.caption.speech.AppKey

@Keep
internal fun AppKey.longSpeech2TextStart(receiveStream: IReceiveStream) {
    // The stream receiver is handed over unchanged, and no key is passed.
    longSpeechRecognizeStart(
        receiveStream
    )
}

@Keep
internal fun AppKey.longSpeech2TextSend(
    encoding: String,
    sampleRateHertz: Int,
    languageCode: String,
    speechContext: Boolean,
    audioContent: ByteArray,
    speechContextLast: Boolean
) {
    // Each audio chunk is sent with the key from appKey. The six arguments go into AudioInfo
    // in the order received.
    longSpeechRecognizeSend(
        this.appKey,
        AudioInfo(
            encoding,
            sampleRateHertz,
            languageCode,
            speechContext,
            audioContent,
            speechContextLast
        )
    )
}

@Keep
internal fun AppKey.longSpeech2TextStop() {
    // Takes no arguments, so nothing tells the library which key or stream to stop.
    longSpeechRecognizeStop()
}
