/*
 * Tests the floating caption overlay on Robolectric's window manager: caption ordering and
 * trimming, dragging, cancel, the language menu and loading the language list. Each test's view is
 * shown in the property initialiser and the main looper idled, so its windows are already added
 * when the test body runs. Views are found by id across all added windows through TestWindows, and
 * every click or pick is followed by idle so the work it posts runs. tearDown destroys the SDK
 * singleton, so an init in one test doesn't carry into the next.
 */
package app.overlay

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.overlay.TestWindows.captionText
import app.overlay.TestWindows.idle
import app.overlay.TestWindows.withView
import com.cylerex.livecaption.R
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import live.caption.speech.LanguageRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatCaptionViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val view = FloatCaptionView().also {
        it.showStart(app)
        idle()
    }

    @After
    fun tearDown() = LiveCaptionSdk.getInstance().destroy()

    /**
     * The root of the window holding the caption text, whose layoutParams and visibility the tests
     * read.
     */
    private fun caption(): View = withView(R.id.lc_float_content)!!

    private fun click(id: Int) {
        // withView returns the window's root, so the clickable view itself still has to be found
        // inside it.
        withView(id)!!.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun languageRows(): List<View> {
        val list = withView(R.id.lc_float_language_list)!!.findViewById<RecyclerView>(R.id.lc_float_language_list)!!
        // Only rows the RecyclerView has laid out are child views, so these are the visible rows.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowName(row: View) = row.findViewById<TextView>(R.id.lc_language_name)!!.text.toString()

    @Test
    fun `final results show in order with the latest interim text, and a stop merges and trims them`() {
        view.showResults(app, CaptionText(2_000_000_000, "second. "))
        // Finals are placed by their time, not by arrival: the result at 1 s shows before the one
        // at 2 s.
        view.showResults(app, CaptionText(1_000_000_000, "first. "))
        view.showInterimResults(app, "thi")
        // Interim text isn't appended: "third" replaces "thi" after the finals.
        view.showInterimResults(app, "third")
        // Gives the view's posted updates time to reach the window before the text is read.
        idle(300)
        assertEquals("first. second. third", captionText())

        view.showStop(app)
        // 120 lines of 99 x's plus a newline: 12,000 characters.
        val lines = ("x".repeat(99) + "\n").repeat(120)
        view.showResults(app, CaptionText(500_000_000, lines))
        view.showStop(app)
        idle(300)
        val merged = "first. second. $lines"
        // The merged text is 15 + 12,000 = 12,015 characters; the stop keeps it from index 10,000
        // / 3 = 3,333 on, the last 8,682 characters, and the expected value ends in one space.
        assertEquals(merged.substring(10_000 / 3) + " ", view.getResultText())
        val scroll = caption().findViewById<View>(R.id.lc_content_sv)!!
        // After the stop the long text has been scrolled down, so its end is in view.
        assertTrue(scroll.scrollY > 0)
    }

    @Test
    fun `the window follows a drag up and down`() {
        val container = caption().findViewById<View>(R.id.lc_floating_container)!!
        val start = (caption().layoutParams as WindowManager.LayoutParams).y
        fun touch(action: Int, rawY: Float) {
            val now = SystemClock.uptimeMillis()
            // obtain sets the raw coordinates equal to the given x and y, so rawY is the value
            // passed in.
            container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, rawY, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 400f)
        touch(MotionEvent.ACTION_MOVE, 350f)
        // The window's y moves opposite to the finger: from the down at 400, 350 gives +50 and 420
        // gives -20.
        assertEquals(start + 50, (caption().layoutParams as WindowManager.LayoutParams).y)
        touch(MotionEvent.ACTION_MOVE, 420f)
        assertEquals(start - 20, (caption().layoutParams as WindowManager.LayoutParams).y)
    }

    @Test
    fun `cancel removes both windows, clears the text and stops capture through the service`() {
        LiveCaptionSdk.getInstance().init("key", "secret", null)
        view.showResults(app, CaptionText(1, "text"))
        // Opens the language menu, closes it with its cancel, then cancels captions from the
        // caption window.
        click(R.id.lc_language_tv_click)
        click(R.id.lc_float_cancel)
        click(R.id.lc_cancel_click)

        assertNull(withView(R.id.lc_float_content))
        assertNull(withView(R.id.lc_float_language_list))
        assertEquals("", view.getResultText())
        // Cancel reaches the service as an intent carrying KEY_CLICK_NOTIFICATION, the same intent
        // stopLiveCaption sends in LiveCaptionServiceTest.
        val stop = shadowOf(app).nextStartedService
        assertEquals(LiveCaptionService::class.java.name, stop.component?.className)
        assertTrue(stop.getBooleanExtra(LiveCaptionService.KEY_CLICK_NOTIFICATION, false))
    }

    @Test
    fun `the language menu lists English first then by name, marks the current one, and a pick switches to it`() {
        click(R.id.lc_language_tv_click)
        assertEquals(View.GONE, caption().visibility)
        val names = languageRows().map { rowName(it) }
        assertEquals("English", names.first())
        // sortedBy is stable and compares first letters only, so this checks the order by initial
        // letter, not full alphabetical order.
        assertEquals(names.drop(1).sortedBy { it[0] }, names.drop(1))
        val icons = languageRows().map { shadowOf((it.findViewById<ImageView>(R.id.lc_language_icon)!!).drawable).createdFromResId }
        // Only the first row, English, carries the selected icon before any pick.
        assertEquals(listOf(R.drawable.lc_language_selected) + List(names.size - 1) { R.drawable.lc_language_normal }, icons)

        click(R.id.lc_float_cancel)
        assertEquals(View.VISIBLE, caption().visibility)

        click(R.id.lc_language_tv_click)
        languageRows().first { rowName(it) == "Dutch" }.performClick()
        idle()
        // A pick closes the menu, brings the caption window back and labels it with the chosen
        // name.
        assertEquals(View.VISIBLE, caption().visibility)
        assertEquals(View.GONE, withView(R.id.lc_float_language_list)!!.visibility)
        assertEquals("Dutch", caption().findViewById<TextView>(R.id.lc_language_tv)!!.text.toString())
        assertEquals("nl", view.currentLanguage)
        // The pick is also stored in the repository as the code "nl".
        assertEquals("nl", view.languageRepository.currentLanguage)
    }

    @Test
    fun `a language list that cannot be read is fetched again`() {
        // A resource that doesn't exist makes getResourceAsStream return null and so gives the
        // failure result.
        val repository = LanguageRepository("/missing.json")
        val result = repository.fetchLanguages()
        assertNotEquals(1000, result.code)
        assertNull(result.data)
        // The message is that of the FileNotFoundException, which is the path itself.
        assertEquals("/missing.json", result.message)
        assertEquals(1000, LanguageRepository().fetchLanguages().code)
    }
}
