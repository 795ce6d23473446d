// Stand-in for the speech-recognition client library (see LongSpeechRecognize.kt).
package com.hiservice.text2speech.longrecognize.interfaces

import com.hiservice.text2speech.longrecognize.AudioToTextInfo

interface IReceiveStream {
    fun onReceive(result: AudioToTextInfo?)

    fun onError(error: Throwable?)

    fun onCompleted()
}
