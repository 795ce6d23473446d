// Stand-in for the speech-recognition client library (see LongSpeechRecognize.kt).
package com.hiservice.text2speech.longrecognize

class AudioToTextInfo(val results: List<InfoResult>?)
