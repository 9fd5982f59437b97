/*
 * Shows a wiki text card that closes itself after a timeout or when either close control is
 * clicked, and reports the close to a listener. configure wires the clicks, stamps tag with the
 * current time, stores the time and wiki, and shows the content with HTML stripped. It then starts
 * the timer, fills the points views and calls the didLoadView hook. close cancels any pending
 * timer and then notifies the listener, unless setIsClosing has already been called.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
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
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.interaction.AnalyticsInfo

open class ITGWikiView : LinearLayout, ITGInteraction {

    /**
     * Once setIsClosing sets this, close still cancels the timer but no longer notifies the
     * listener.
     */
    internal var isClosing = false
    internal var listener: WikiListener? = null
    /**
     * Seconds before the automatic close; configure replaces the default.
     */
    internal var time = 30
    internal var wiki: Wiki? = null
    internal var custom = false
    /**
     * Pending task from startTimer; close cancels it and clears it.
     */
    internal var timer: TimerTask? = null

    internal interface WikiListener {
        fun closeInteraction(view: ViewGroup)
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_wiki, this, true)
    }

    constructor(context: Context?) : super(context) {}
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
    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * The layout must contain mainButton, smallCloseButton and tvContent, or the unchecked lookups
     * fail.
     */
    internal fun configure(wiki: Wiki, time: Int, pointsInfo: ITGPointsInfo) {
        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener {
            close()
        }

        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener {
            close()
        }

        tag = System.currentTimeMillis()
        this.time = time
        this.wiki = wiki
        findViewById<TextView>(R.id.tvContent).text = stripHtml(wiki.content)

        // This must come after time is assigned, because startTimer reads it.
        startTimer()

        updatePoints(pointsInfo)

        didLoadView()
    }

    open fun didLoadView() {

    }

    /**
     * This can be reached by a click or by the timer; each call notifies the listener unless
     * isClosing is true.
     */
    internal fun close() {
        timer?.cancel()
        timer = null
        if (!this.isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        initialFocusView.requestFocus()
    }

    /**
     * Delegates to the open function, so a subclass changes the first focused view by overriding
     * initialFocusView.
     */
    internal val initialFocusView: View
        get() = initialFocusView()

    /**
     * Seconds become milliseconds, so 30 gives 30000 ms. If the context is not an Activity, the
     * safe cast yields null and the timer never closes the view.
     */
    private fun startTimer() {
        // Closes the wiki on the UI thread once the display time has elapsed
        timer = Timer("closeTimer", false).schedule(time * 1000L) {
            (context as? Activity)?.runOnUiThread {
                close()
            }
        }
    }

    open fun initialFocusView(): View {
        return findViewById<ImageButton>(R.id.smallCloseButton)
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Before configure runs, the name here is null.
     */
    override fun getAnalyticsInfo() = AnalyticsInfo("Wikis", wiki?.name)

    override fun updatePoints(info: ITGPointsInfo) {
        // In an English locale, 1234.56 formats as "1,234.6" and 5.0 as "5".
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)

        // Any points view missing from the layout is skipped.
        findViewById<TextView?>(R.id.tvCredits)?.let { it.text = creditVal }
        findViewById<TextView?>(R.id.tvExPoints)?.let { it.text = exPointsVal }
        findViewById<TextView?>(R.id.tvLevel)?.let { it.text = info.level.toString() }
    }

    override fun getID(): String {
        // Before configure runs, this returns an empty string.
        return wiki?.id ?: ""
    }

    private fun stripHtml(html: String): String {
        // API 24 and above use the flagged overload; toString drops the spans and leaves plain
        // text.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }
}
