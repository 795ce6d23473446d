// Stand-in for the speech-recognition client library (see LongSpeechRecognize.kt).
package com.hiservice.text2speech.longrecognize

class AudioInfo(
    val encoding: String,
    val sampleRateHertz: Int,
    val languageCode: String,
    val speechContext: Boolean,
    val audioContent: ByteArray,
    val speechContextLast: Boolean
)
