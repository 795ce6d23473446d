/*
 * Shows live captions in a floating overlay window at the bottom of the screen, with a language
 * label, a close button, a vertical drag strip and a separate language-menu window. Caption
 * sources call showStart, showResults, showInterimResults and showStop from a worker thread. Each
 * of these posts showWindow and then sends a message to a main-looper handler, so the window
 * exists before the message is handled. Final results are kept in resultsByTime and joined in key
 * order, and the latest interim text in pendingSuffix is appended after them. The menu and caption
 * windows take turns on screen by swapping visibility.
 */
package app.overlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.livecaption.R
import live.caption.speech.LanguageBean
import live.caption.speech.LanguageComparator
import live.caption.speech.LanguageRepository
import java.util.Locale
import java.util.TreeMap

/**
 * Message codes for the main-looper handler; each worker-thread show method sends exactly one of
 * them after posting showWindow.
 */
internal const val WHAT_START = 9
internal const val WHAT_ADD_RESULTS = 10
internal const val WHAT_CLOSE_CAPTION = 11
internal const val WHAT_ADD_INTERIM_RESULTS = 12
internal const val WHAT_STOP = 13

/**
 * View fields start null: showWindow inflates and binds the caption layout when first needed, and
 * the first menu click inflates the menu layout.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class FloatCaptionView {
    // 窗口根节点
    var rootView: View? = null

    // 显示语言
    private var languageLabel: TextView? = null

    // 关闭按钮区域
    private var cancelClickArea: View? = null

    // 语言菜单区域
    private var languageClickArea: View? = null

    // 字幕区域，纯展示
    private var contentText: TextView? = null

    // 字幕拖动区域
    private var floatingContainer: View? = null

    // 多行字幕滚动区域
    private var contentScroll: ScrollView? = null

    /**
     * Drag state: lastRawY is the finger's previous screen Y, and windowY is the window's float
     * offset from the bottom edge, carried between MOVE events so fractional steps are not lost.
     */
    private var lastRawY: Float = 0F
    private var windowY: Float = 0F

    /**
     * Null means the caption window has not been added yet; showWindow only adds the window while
     * this is null.
     */
    var windowParams: WindowManager.LayoutParams? = null

    // 显示的语言
    var currentLanguage: String = "en"

    /**
     * Latest interim text, drawn after the final results by refreshText; null appends nothing.
     */
    var pendingSuffix: String? = null
    /**
     * Keyed by each final result's end time in its stream. A stop merges all into key 0, so the
     * next stream's results follow the earlier text.
     */
    val resultsByTime = TreeMap<Long, String>()

    /**
     * Set by showStart; showResults, showInterimResults and showStop return at once while this is
     * false.
     */
    var started: Boolean = false

    /**
     * The menu is its own overlay window, inflated once and then shown or hidden via visibility.
     */
    var menuView: View? = null
    private var languageList: RecyclerView? = null
    private var menuCancelView: TextView? = null
    private var languageAdapter: LanguageAdapter? = null

    /**
     * Lazy, so the repository and its cached languageResult are built on the first menu click or
     * language pick.
     */
    val languageRepository by lazy {
        LanguageRepository()
    }

    /**
     * Messages and posted runnables for the same Looper are delivered in the order they are
     * queued, so a showWindow posted before a message runs first.
     */
    private val handler: Handler by lazy { CaptionHandler(this, Looper.getMainLooper()) }

    /**
     * The view's first handler of the same messages; CaptionHandler, the fuller one, serves them.
     */
    private val inlineHandler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // 关闭字幕窗口
                    WHAT_CLOSE_CAPTION -> {
                        // Both windows leave the screen, then references and state are dropped.
                        // The next showWindow inflates fresh views and new params. With started
                        // false, results and stop calls are ignored until showStart.
                        for (view in listOfNotNull(rootView, menuView)) {
                            try {
                                (view.context.getSystemService(Service.WINDOW_SERVICE) as WindowManager).removeView(view)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        rootView = null
                        menuView = null
                        languageList = null
                        menuCancelView = null
                        languageAdapter = null
                        started = false
                        resultsByTime.clear()
                        windowParams = null
                    }

                    // 开始字幕
                    WHAT_START -> {
                        updateLanguageLabel()
                    }
                    // 显示最终字幕
                    WHAT_ADD_RESULTS -> {
                        // A missing or non-CaptionText payload returns early with no refresh,
                        // leaving the interim suffix untouched.
                        // Keyed by arrival uptime, or one past the last key when results arrive in
                        // the same millisecond.
                        resultsByTime[maxOf(SystemClock.uptimeMillis(), (resultsByTime.lastEntry()?.key ?: 0L) + 1)] = (msg.obj as? CaptionText)?.text ?: return
                        pendingSuffix = null
                        refreshText()
                    }

                    // 停止字幕
                    WHAT_STOP -> {
                        pendingSuffix = null
                    }
                    // 显示非最终字幕
                    WHAT_ADD_INTERIM_RESULTS -> {
                        val string = msg.obj as? String ?: return
                        removeMessages(WHAT_ADD_INTERIM_RESULTS)
                        pendingSuffix = string
                        refreshText()
                    }
                }
            }
        }
    }

    /**
     * 绑定字幕窗口
     * Bind screen subtitles
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews(view: View?) {
        // A null view leaves the previous view references in place; the listeners below are still
        // attached to whatever references exist.
        view?.let {
            rootView = view

            // 当前语言显示
            languageLabel = it.findViewById(R.id.lc_language_tv)

            // 关闭按钮与语言菜单点击区域
            cancelClickArea = it.findViewById(R.id.lc_cancel_click)
            languageClickArea = it.findViewById(R.id.lc_language_tv_click)

            // 字幕文本显示
            contentText = it.findViewById(R.id.lc_float_content)

            // 字幕拖动区域，上下滑动调整字幕窗口位置
            floatingContainer = it.findViewById(R.id.lc_floating_container)

            // 字幕滚动区域，多行文本才需要滚动
            contentScroll = it.findViewById(R.id.lc_content_sv)
        }
        // Runs immediately, so a freshly inflated window shows the current language before any
        // WHAT_START arrives.
        updateLanguageLabel()

        // 关闭字幕按钮
        cancelClickArea?.setOnClickListener {
            // The close request goes through the handler, so it is queued behind any caption
            // messages already pending.
            handler.sendMessage(handler.obtainMessage(WHAT_CLOSE_CAPTION))
        }

        // 显示语言菜单
        languageClickArea?.setOnClickListener {
            val context = it.context
            context ?: return@setOnClickListener
            // 已有结果码为1000时直接使用，否则重新获取语言列表
            val cached = languageRepository.languageResult
            // A cached result is reused only when its code is 1000; any other code, or no cache,
            // triggers fetchLanguages on this main-thread click.
            val result = if (cached == null || cached.code != 1000) languageRepository.fetchLanguages() else cached
            val data = result.data?.sortedWith(LanguageComparator())

            // A null or empty list leaves the caption window visible and the menu unchanged.
            data ?: return@setOnClickListener
            if (data.isEmpty()) return@setOnClickListener
            // 语言菜单仅创建一次
            if (menuView == null) {
                menuView = View.inflate(context, R.layout.lc_float_language_dialog, null)
                bindMenu(menuView)
            }
            // A menu shown again gets the list anew and marks the current language.
            if (languageAdapter == null) {
                // Without a caption-window context the adapter stays null, so the next click tries
                // again to create it.
                val rootContext = rootView?.context
                if (rootContext != null) {
                    languageAdapter = LanguageAdapter(data, FloatViewLanguageListener(this))
                    val languages = languageList
                    languages?.layoutManager = LinearLayoutManager(rootContext)
                    // The selection is set before the adapter is attached, so the first bind
                    // already highlights the current language.
                    languageAdapter?.selectedPosition = indexOfCurrentLanguage(data)
                    languages?.adapter = languageAdapter
                }
            } else {
                // On later clicks the adapter is reused: the list is replaced and the highlight
                // moved, and then everything is rebound.
                languageAdapter?.selectedPosition = indexOfCurrentLanguage(data)
                languageAdapter?.mLangs = data
                languageAdapter?.notifyDataSetChanged()
            }
            if (menuView == null) return@setOnClickListener
            // Only one window is visible at a time; the menu's cancel button or a language pick
            // reverses this swap.
            rootView?.visibility = View.GONE
            menuView?.visibility = View.VISIBLE
            // 语言菜单在windows上不可拖动
            val layoutParams = OverlayParams.createLayoutParams()
                .apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    gravity = Gravity.BOTTOM
                    x = 0
                    // With Gravity.BOTTOM, y is the distance up from the screen's bottom edge.
                    y = menuView?.context?.resources?.getDimensionPixelOffset(R.dimen.lc_float_language_bottom_margin) ?: 0
                }

            val windowManager = menuView?.context?.getSystemService(Service.WINDOW_SERVICE) as WindowManager
            try {
                // The first click adds the menu window; later clicks only reapply its params,
                // because adding an attached view again would throw.
                if (!menuView!!.isAttachedToWindow) {
                    windowManager.addView(menuView, layoutParams)
                } else {
                    windowManager.updateViewLayout(menuView, layoutParams)
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }

        // 字幕拖动逻辑
        floatingContainer?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Records where this drag starts, measured from the window's current y.
                    lastRawY = event.rawY
                    windowY = (windowParams?.y ?: 0).toFloat()
                }

                MotionEvent.ACTION_MOVE -> {
                    val newRawY = event.rawY
                    // Because y counts upward from the bottom, moving the finger down lowers y.
                    // For example, y=100 with rawY going from 500 to 540 gives windowY 60.
                    windowY -= (newRawY - lastRawY)
                    lastRawY = newRawY
                    rootView?.let { root ->
                        try {
                            windowParams?.y = windowY.toInt()
                            val windowManager = root.context?.getSystemService(Service.WINDOW_SERVICE) as WindowManager
                            windowManager.updateViewLayout(root, windowParams)
                        } catch (t: Exception) {
                            t.printStackTrace()
                        }
                    }
                }

                else -> {}
            }
            // Returning true consumes every event, including DOWN, so this container keeps
            // receiving the MOVE events of the gesture.
            true
        }
    }

    /**
     * 更新字幕窗口内容，最终字幕按键顺序拼接，末尾追加非最终字幕
     */
    fun refreshText() {
        // Final text first, then the interim suffix, so interim words appear as an unfinished
        // tail.
        contentText?.text = getResultText() + (pendingSuffix?: "")
        contentScroll?.also {
            // Each call queues its own scroll to the bottom 300 ms later, so the newest line ends
            // up in view after the text changes.
            it.postDelayed({ it.fullScroll(View.FOCUS_DOWN) }, 300L)
        }
    }

    /**
     * 最终字幕按键顺序拼接，不含非最终字幕
     */
    fun getResultText(): String {
        // Strings are joined with no separator in ascending key order, so any spacing must already
        // be inside each result.
        return buildString { resultsByTime.forEach { (_, string) -> append(string) } }
    }

    /**
     * 显示字幕窗口
     */
    private fun showWindow(context: Context) {
        // Reuses the bound window if there is one; otherwise it inflates the layout and binds it,
        // which also sets rootView.
        val rootView = rootView ?: View.inflate(context, R.layout.lc_float_layout, null).also {
            bindViews(it)
        }
        rootView ?: return
        // Once params exist, later calls do nothing, so the showWindow posted by every show call
        // costs almost nothing after the first.
        if (windowParams == null) {
            windowParams = OverlayParams.createLayoutParams().apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
                x = 0
                y = rootView.context?.resources?.getDimensionPixelOffset(R.dimen.lc_float_bottom_margin) ?: 0
            }
            val windowManager = rootView.context?.getSystemService(Service.WINDOW_SERVICE) as WindowManager
            try {
                // Params are rebuilt when they are null, so a view that is already attached is
                // updated rather than added twice.
                if (!rootView.isAttachedToWindow) {
                    windowManager.addView(rootView, windowParams)
                } else {
                    windowManager.updateViewLayout(rootView, windowParams)
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
    }

    /**
     * 绑定语言菜单
     * Bind language menu
     */
    private fun bindMenu(view: View?) {
        view?.also {
            menuView = it
            languageList = menuView?.findViewById(R.id.lc_float_language_list)
            menuCancelView = menuView?.findViewById(R.id.lc_float_cancel)
        }
        // Cancel only hides the menu; its window stays attached and is made visible again on the
        // next language click.
        menuCancelView?.setOnClickListener {
            showFloatingView()
        }
    }

    /**
     * 查找当前语言在语言List中的索引，以便在语言列表中高亮选中项
     * Find the index of the current language in the language list to highlight the selected item in the list
     */
    private fun indexOfCurrentLanguage(list: List<LanguageBean?>?): Int {
        // Returns the position of the first code equal to currentLanguage. With [de, en, fr] and
        // "en" it returns 1; with "ja" it falls back to 0, which highlights the first item.
        var index = 0
        list?.forEach {
            if (currentLanguage == it?.code) return index
            index++
        }
        return 0
    }

    /**
     * 显示字幕窗口，隐藏语言菜单
     */
    fun showFloatingView() {
        rootView?.visibility = View.VISIBLE
        menuView?.visibility = View.GONE
    }

    /**
     * 显示语言窗标签
     */
    fun updateLanguageLabel() {
        // Turns the stored tag into a readable name in the default locale; for example, "en" under
        // an English locale shows "English".
        languageLabel?.text = Locale.forLanguageTag(currentLanguage).displayName
    }

    /**
     * 处理开始字幕消息
     */
    @WorkerThread
    fun showStart(context: Context) {
        // Set on the calling thread before anything is queued, so the result calls that follow are
        // accepted at once.
        started = true
        // The window is created on the main thread, queued before WHAT_START. That way the text
        // view exists when WHAT_START refreshes it.
        handler.post { showWindow(context) }
        Log.i("LiveCaptionSdk", "showStart:")
        // Queued after the posted showWindow, so the label and text views exist by the time this
        // message is handled.
        handler.sendMessage(handler.obtainMessage(WHAT_START))
    }

    /**
     * 显示最终识别结果
     */
    @WorkerThread
    fun showResults(context: Context, s: CaptionText) {
        if (!started) return
        handler.post { showWindow(context) }
        Log.i("LiveCaptionSdk", "Results:${s.text}")
        // Drops a queued interim update so that old partial text cannot be delivered after this
        // final result.
        handler.removeMessages(WHAT_ADD_INTERIM_RESULTS)
        handler.sendMessage(handler.obtainMessage(WHAT_ADD_RESULTS, s))
    }

    /**
     * 显示非最终识别结果
     */
    @WorkerThread
    fun showInterimResults(context: Context, interimResults: String) {
        if (!started) return
        handler.post { showWindow(context) }
        // Debounce: each call cancels the interim message still pending and schedules its own 300
        // ms later. Calls at 0, 100 and 200 ms deliver only the last one, at 500 ms.
        handler.removeMessages(WHAT_ADD_INTERIM_RESULTS)
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_ADD_INTERIM_RESULTS, interimResults), 300L)
    }

    /**
     * 处理停止字幕消息
     */
    @WorkerThread
    fun showStop(context: Context) {
        if (!started) return
        handler.post { showWindow(context) }
        // Sent without a delay, so it can be handled before an interim message that is still
        // waiting out its 300 ms.
        handler.sendMessage(handler.obtainMessage(WHAT_STOP))
    }

    /**
     * 关闭字幕窗口
     */
    fun showClose() {
        // Needs no started check and no window posting; it can be called from any thread because
        // the message is handled on the main looper.
        handler.sendMessage(handler.obtainMessage(WHAT_CLOSE_CAPTION))
    }
}
