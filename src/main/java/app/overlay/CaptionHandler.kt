/*
 * Applies caption updates to a FloatCaptionView on the looper the handler is built with, so all
 * view and text changes run on one thread. Final results are stored by time. Interim text is kept
 * only as a pending suffix until the next start, result or close clears it. Stop merges all stored
 * text into one entry, and close removes both overlay windows.
 */
package app.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager

import com.cylerex.livecaption.open.LiveCaptionSdk

internal class CaptionHandler(val view: FloatCaptionView, looper: Looper): Handler(looper) {

    public override fun handleMessage(msg: Message) {
        when (msg.what) {
                // Starting discards any interim suffix left from the previous session before
                // redrawing.
                WHAT_START -> {
                    // Clear suffix and refresh text
                    view.pendingSuffix = null
                    view.refreshText()
                }

                WHAT_ADD_RESULTS -> {
                    // Clear suffix and add the result
                    view.pendingSuffix = null
                    // A payload that is not a CaptionText is ignored without a redraw. Otherwise
                    // the text is stored under its time, so a later result with the same time
                    // replaces the earlier one.
                    val info = msg.obj as? CaptionText
                    info?.run {
                        view.resultsByTime.put(time, text)
                        view.refreshText()
                    }
                }

                WHAT_CLOSE_CAPTION -> {
                    // Clear suffix
                    view.pendingSuffix = null
                    // Clear text
                    view.resultsByTime.clear()
                    // Stop capture and remove the caption window
                    view.rootView?.run {
                        // Each teardown step has its own try block, so a failing stop call does
                        // not keep the windows from being removed. started is reset only if the
                        // call returns normally.
                        try {
                            LiveCaptionSdk.getInstance().impl?.startClickService(context)
                            view.started = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            visibility = View.GONE
                            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Remove menu
                    view.menuView?.run {
                        try {
                            visibility = View.GONE
                            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Nulling these references after removal makes a repeated close message skip
                    // both window blocks.
                    view.windowParams = null
                    view.rootView = null
                    view.menuView = null
                }

                WHAT_STOP -> {
                    // Merge all results into one entry
                    var all = view.getResultText()
                    // Drop the first third of overly long text
                    val maxLength = 10000
                    // Example: 12000 merged characters exceed 10000, so the first 3333 are cut and
                    // 8667 remain. That is longer than 100, so a space is appended if the text
                    // lacks one. Text of 100 characters or fewer never gets a space.
                    if (all.length > maxLength) {
                        all = all.subSequence(maxLength / 3, all.length).toString()
                    }
                    view.resultsByTime.clear()
                    // Add a space to the sentence.
                    if (all.length > 100 && !all.endsWith(" ")) {
                        all += " "
                    }
                    // The merged text goes under key 0 and replaces all timestamped entries. No
                    // redraw is requested here.
                    view.resultsByTime.put(0, all)
                }

                WHAT_ADD_INTERIM_RESULTS -> {
                    // Set the suffix and refresh text
                    (msg.obj as? String)?.let {
                        view.pendingSuffix = it
                        view.refreshText()
                    }
                }
            }
    }
}
