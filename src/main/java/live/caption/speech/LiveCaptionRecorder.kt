/*
 * Captures media playback audio through a MediaProjection, streams voiced chunks to a long
 * speech-to-text session and draws the returned text in a floating caption view. startNotification
 * must put the service in the foreground before startProjection obtains the projection and queues
 * runCapture on one background thread. The capture loop opens a session when it hears sound and
 * closes it after a mute gap or a maximum duration. Results arrive through the IReceiveStream
 * callbacks, and isStreaming keeps start and stop calls paired across them.
 */
package live.caption.speech

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import app.launcher.LiveCaptionLogger
import app.overlay.FloatCaptionView
import app.overlay.CaptionText

import com.hiservice.text2speech.longrecognize.AudioToTextInfo
import com.hiservice.text2speech.longrecognize.InfoResult
import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream
import com.cylerex.livecaption.inner.service.longSpeech2TextSend
import com.cylerex.livecaption.inner.service.longSpeech2TextStart
import com.cylerex.livecaption.inner.service.longSpeech2TextStop
import com.cylerex.livecaption.R
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AudioPlaybackCaptureConfiguration exists from Android 10 (API 29), hence the level requirement.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class LiveCaptionRecorder(
    private val service: Service
) : IReceiveStream {

    /**
     * Created on first use; every start, interim, final and close call goes to this one view.
     */
    private val captionView: FloatCaptionView by lazy { FloatCaptionView() }

    private val mediaProjectionManager by lazy {
        service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * Single thread, so a second startProjection queues its runCapture behind a loop still running
     * and two loops never read at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Must be set before capture; runCapture returns before building a recorder when it is null.
     */
    var appKeyConfig: AppKey? = null

    /**
     * Interim result now on screen; null means the next interim result is shown without
     * comparison.
     */
    private var lastResult: InfoResult? = null
    /**
     * Replaced by the rate the recorder was built with; 8000 and AMR stay only when no recorder
     * was created, and then nothing is sent.
     */
    private var sampleRate = 8000

    private var audioEncoding = "AMR"
    /**
     * Sized to the minimum buffer reported for the chosen rate, so each read returns at most this
     * many bytes.
     */
    private var audioBuffer: ByteArray?= null

    /**
     * Start of the current voiced stretch, 0 when none; drives the maximum-duration cut.
     */
    private var lastSpeechTime = 0L
    /**
     * Time of the last chunk above the threshold; drives the mute cut.
     */
    private var lastVoiceTime = 0L

    /**
     * Cleared by cancelCaption or by a failed read to end the capture loop.
     */
    var recording = false

    /**
     * True while a speech session is open; compareAndSet lets only one start or stop happen per
     * transition.
     */
    private val isStreaming = AtomicBoolean(false)

    private fun runCapture(projection: MediaProjection) {
        val impl = LiveCaptionSdk.getInstance().impl
        // Without an SDK implementation or its permissions the service leaves the foreground and
        // stops itself.
        if (impl==null || !impl.hasAllPermissions(service)) {
            logMessage("captionFailed")
            service.stopForeground(true)
            service.stopSelf()
            return
        }
        logMessage("startImpl")
        val appKeyConfig = appKeyConfig?:return
        //创建录音器失败，释放后尝试下一个采样率
        var audioRecord:AudioRecord?=null
        // Captures only USAGE_MEDIA playback as mono 16-bit PCM, keeping the first rate whose
        // recorder initializes.
        for (rate in SAMPLE_RATES){
            val bufferSize = AudioRecord.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // ERROR_BAD_VALUE means this rate and format are unsupported, so no recorder is built
            // for it.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE){
                val record = AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(
                        AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    // Raw PCM is sent as LINEAR16 at the accepted rate.
                    audioEncoding = "LINEAR16"
                    sampleRate = rate
                    audioBuffer = ByteArray(bufferSize)
                    audioRecord = record;
                    break;
                }else{
                    record.release()
                }

            }

        }

        // No rate worked: returns with no session opened and the caption view untouched.
        if (audioRecord==null){
            return
        }
        // Opens a session at once, before any sound is heard, unless one is already open.
        if (isStreaming.compareAndSet(false,true)){
            captionView.showStop(service)
            appKeyConfig.longSpeech2TextStart(this)
        }
        captionView.showStart(service)

        audioRecord.startRecording()
        recording = true;
        while (recording) {
            // A null buffer ends the loop and falls through to the cleanup below.
            val audioRecordBuffer = audioBuffer?:break;
            val readSize = audioRecord.read(audioRecordBuffer, 0, audioRecordBuffer.size)
            val currentTime = System.currentTimeMillis()
            var isHearingVoice = false
            // Walks little-endian 16-bit samples two bytes at a time and stops at the first loud
            // one; the readSize - 1 bound keeps i + 1 inside the bytes read, and a negative
            // readSize gives an empty range.
            for (i in 0 until readSize - 1 step 2) {
                var value = (audioRecordBuffer[i + 1].toInt())
                if (value < 0) {
                    value *= -1
                }
                // 超过阈值1500即认为听到声音
                if ((value shl 8) + audioRecordBuffer[i] > 1500) {
                    isHearingVoice = true
                    break
                }
            }
            // Voiced chunk: reopens a session if a cut closed it, then sends only the bytes
            // actually read.
            if (isHearingVoice) {
                lastVoiceTime = currentTime
                if (isStreaming.compareAndSet(false,true)){
                    captionView.showStop(service)
                    appKeyConfig.longSpeech2TextStart(this)
                }
                logMessage("sendSize:$readSize")
                appKeyConfig.longSpeech2TextSend(audioEncoding, sampleRate, captionView.currentLanguage, true, audioRecordBuffer.copyOfRange(0,readSize), true)
                // The limit defaults to 30000 ms when the SDK value is null; a stretch stamped at
                // t=0 is cut by a voiced chunk at t=30001 after that chunk is sent, and the next
                // voiced chunk opens a new session.
                if (lastSpeechTime > 0 && currentTime - lastSpeechTime > LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION?:30000L) {
                    lastSpeechTime = 0
                    appKeyConfig.longSpeech2TextStop()
                    isStreaming.set(false)
                    //总时长太长，
                    //停掉转换
                }else if (lastSpeechTime == 0L) {
                    // First voiced chunk of a stretch stamps its start time.
                    lastSpeechTime = currentTime
                }
            }else if (lastSpeechTime>0 && currentTime-lastVoiceTime> LiveCaptionSdk.SPEECH_TIMEOUT_MUTE?:2000L) {
                lastSpeechTime = 0
                //是否时静音HearingVoice超过第一时限
                //停掉转换
                if (isStreaming.compareAndSet(true,false)){
                    appKeyConfig.longSpeech2TextStop()
                }
            }

            // A negative readSize is an AudioRecord error code, which ends capture and releases
            // the recorder and projection here.
            if (readSize < 0) {
                logMessage("readSize = $readSize, totalSize = ${audioRecordBuffer.size}, isHearingVoice = $isHearingVoice")
                recording = false
                audioRecord.release()
                projection.stop()
                return
            }
        }
        // Closes the stream still open when recording was cleared from outside, then releases the
        // recorder and the projection.
        if (isStreaming.compareAndSet(true,false)){
            appKeyConfig.longSpeech2TextStop()
        }
        audioRecord.release()
        projection.stop()
    }

    /**
     * Session ended from the recognizer's side; only the view is updated here.
     */
    override fun onCompleted() {
        LiveCaptionLogger.printer.log(
            TAG,
            "onCompleted"
        )
        captionView.showStop(service)
    }

    /**
     * Clears isStreaming so the next voiced chunk opens a new session.
     */
    override fun onError(error: Throwable?) {
        Log.i(TAG, "onError", error)
        captionView.showStop(service)
        isStreaming.set(false)
    }

    /**
     * Among interim results, the one with the later end time is shown, or at the same end time the
     * more stable one: after 1.2 s at stability 0.8, a new 1.2 s result at 0.9 is shown, a 1.1 s
     * one is dropped. A final result is shown as a caption keyed by its end time.
     */
    override fun onReceive(result: AudioToTextInfo?) {

        // A null result or a null results list is ignored.
        val infoResults = result?.results?:return
        for (item in infoResults) {
            if (item.isFinal == false){
                //单词进行中，判断是什么时候的词
                val lastWord = lastResult;
                if (lastWord!=null){
                    //如果和上一个词是在同一时间的，判断上一个词的稳定度
                    val currentWordTimeNano = toNanos(item)
                    val lastWordTimeNano = toNanos(lastWord)
                    // Missing stability counts as 0 on both sides.
                    val currentWordStability = item.stability ?: 0f
                    val lastWordStability = lastWord.stability ?: 0F
                    val showCurrent = if (lastWordTimeNano == currentWordTimeNano) {
                        lastWordStability < currentWordStability
                    } else {
                        currentWordTimeNano>lastWordTimeNano
                    }
                    if (showCurrent) {
                        lastResult= item
                        //准备显示这个词
                        val buffer = joinTranscript(item)
                        captionView.showInterimResults(service, buffer)

                    }

                }else{
                    lastResult = item
                    //准备显示这个词
                    val buffer = joinTranscript(item)
                    captionView.showInterimResults(service, buffer)

                }

            }else{
                // Clearing lastResult lets the next interim result through without comparison.
                lastResult = null
                captionView.showResults(service, CaptionText(toNanos(item), joinTranscript(item),))
            }
        }
    }

    /**
     * Joins every alternative's transcript with no separator, a null transcript as empty.
     */
    private fun joinTranscript(result: InfoResult): String {
        val buffer = StringBuffer()
        result.alternatives?.forEach { transcript -> buffer.append(transcript.transcript?:"") }
        return buffer.toString()
    }
    /**
     * Combines end-time seconds and nanos into nanoseconds, missing parts as 0: 2 s and 500000000
     * ns give 2500000000.
     */
    private fun toNanos(result: InfoResult): Long {
        return (result.resultEndTime?.nanos ?: 0) + (result.resultEndTime?.seconds ?: 0) * 1000_000_000L
    }

    /**
     * Called on every start of the service, before its intent is read.
     */
    fun onStartCommand(flags: Int, startId: Int) {
        logMessage("onStartCommand, flags is $flags, startId is $startId, recording is $recording")
    }

    /**
     * Puts the service in the foreground, which getMediaProjection needs first. A click on the
     * notification starts the service again to cancel captioning.
     */
    fun startNotification() {
        // Creating a channel whose ID already exists does not add a second one, so this can run on
        // every start.
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                service.getString(R.string.lc_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val clickIntent = Intent(service, LiveCaptionService::class.java)
            .putExtra(LiveCaptionService.KEY_CLICK_NOTIFICATION, true)
        val notification = Notification.Builder(service, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.lc_notification)
            .setContentTitle(service.getString(R.string.lc_notification_title))
            .setContentText(service.getString(R.string.lc_notification_text))
            .setContentIntent(PendingIntent.getService(service, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }

    /**
     * Ends captioning: the capture loop stops and its end closes the open stream; the caption
     * window closes.
     */
    fun cancelCaption() {
        recording = false
        captionView.showClose()
    }

    /**
     * Returns false when the consent data is missing or no projection is granted; true means
     * capture was queued, not that a recorder started.
     */
    fun startProjection(resultCode: Int, resultData: Intent?): Boolean {
        if (resultData == null) {
            return false
        }
        val projection: MediaProjection? =
            mediaProjectionManager.getMediaProjection(resultCode, resultData)
        if (projection == null) {
            return false
        }
        logMessage("caption:p:$projection")
        // Reads block until data arrives, so capture runs on the executor rather than on the
        // caller's thread.
        executor.submit { runCapture(projection) }
        return true
    }

    companion object{
        private const val TAG = "LiveCaptionSdk"
        /**
         * Each entry is tried in order, and only one rate is listed.
         */
        private val SAMPLE_RATES = intArrayOf(16000)
        private const val NOTIFICATION_CHANNEL_ID = "live_caption"
        private const val NOTIFICATION_ID = 1
    }

    fun logMessage(string: String){
        LiveCaptionLogger.printer.log(TAG, string)
    }
}
