/*
 * A LinearLayout-based interaction view shows a wiki's HTML content as plain text beside point
 * totals and closes itself after a countdown. configure wires both close buttons, stores the wiki
 * and time, starts a background Timer, fills in the points, then calls the didLoadView hook. close
 * cancels both timer handles and calls the listener unless setIsClosing ran first. Subclasses
 * built with custom set to true skip inflating the default layout and can override didLoadView and
 * initialFocusView.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

open class ITGWikiView : LinearLayout, ITGInteraction {
    internal var listener: ITGWikiView.WikiListener? = null
    internal var wiki: Wiki? = null
    internal var timer: TimerTask? = null
    private var closeTimer: Timer? = null
    internal var time = 30
    internal var isClosing = false
    internal var custom: Boolean = false

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_wiki, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Needs an inflated layout containing mainButton, smallCloseButton and tvContent, because
     * those lookups are used without null checks.
     */
    internal fun configure(wiki: Wiki, time: Int, pointsInfo: ITGPointsInfo) {
        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener { close() }
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener { close() }

        this.tag = System.currentTimeMillis()

        this.time = time
        this.wiki = wiki

        val tvContent = findViewById<TextView>(R.id.tvContent)
        tvContent.text = stripHtml(wiki.content)

        startTimer()

        updatePoints(pointsInfo)

        didLoadView()
    }

    internal fun close() {
        // Cancelling the Timer as well as its task ends the timer thread, so it does not linger
        // after the view closes.
        timer?.cancel()
        timer = null
        closeTimer?.cancel()
        closeTimer = null

        // Once setIsClosing has marked the view, close only stops the timers and does not notify
        // the listener a second time.
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        initialFocusView.requestFocus()
    }

    open fun didLoadView() {

    }

    internal val initialFocusView: View
        get() = initialFocusView()

    open fun initialFocusView(): View {
        return findViewById<ImageButton>(R.id.smallCloseButton)
    }

    // Closes the wiki automatically once `time` seconds have passed
    private fun startTimer() {
        val timer = Timer("closeTimer", false)
        closeTimer = timer
        // The delay is converted to milliseconds, so a time of 30 schedules close 30000 ms later.
        this.timer = timer.schedule(time.toLong() * 1000) {
            close()
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override val analyticsInfo: AnalyticsInfo
        get() = AnalyticsInfo("Wikis", wiki?.name, false)

    override fun updatePoints(info: ITGPointsInfo) {
        // The pattern groups thousands and keeps at most one decimal, so 12345.67 shows as
        // 12,345.7 and 5.0 shows as 5.
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)

        val creditPoints = findViewById<TextView>(R.id.tvCredits)
        // Safe calls let a custom layout leave out any of these text views.
        creditPoints?.text = creditVal

        val exPoints = findViewById<TextView>(R.id.tvExPoints)
        exPoints?.text = exPointsVal

        val wikiLevel = findViewById<TextView>(R.id.tvLevel)
        wikiLevel?.text = info.level.toString()
    }

    override fun getID(): String {
        // Returns an empty string before configure has set a wiki.
        return wiki?.id ?: ""
    }

    private fun stripHtml(html: String): String {
        // toString drops all spans, so only the text of the HTML is shown, without its styling.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    interface WikiListener {
        fun closeInteraction(view: ViewGroup)
    }

    /**
     * This constructor inflates nothing, so loadLayout or a custom layout must come before
     * configure.
     */
    constructor(context: Context?) : super(context)

    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

}
