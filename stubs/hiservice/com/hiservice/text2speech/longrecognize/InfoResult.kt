// Stand-in for the speech-recognition client library (see LongSpeechRecognize.kt).
package com.hiservice.text2speech.longrecognize

/**
 * One result of a stream; resultEndTime is the audio time, in the stream, where it ends.
 */
class InfoResult(
    val isFinal: Boolean?,
    val stability: Float?,
    val alternatives: List<Alternative>?,
    val resultEndTime: ResultTime?
) {
    class Alternative(val transcript: String?)

    class ResultTime(val seconds: Long?, val nanos: Int?)
}
