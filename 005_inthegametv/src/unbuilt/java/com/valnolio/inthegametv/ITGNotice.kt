/*
 * Shows the result of a prediction poll as a notice view, then closes itself. configure fills in
 * the win or loss texts, icons and the total score. After 3.5 seconds it fades the text, and 450
 * ms later it asks the listener to close the notice. The close button and the auto-close both go
 * through NoticeListener.noticeCloseTap, and setIsClosing stops the auto-close from firing.
 * configure looks views up by id, so the layout must already be inflated.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Timer
import kotlin.concurrent.schedule

open class ITGNotice : LinearLayout, ITGInteraction {
    
    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup)
    }
    
    /**
     * Inflates R.layout.notice and attaches it as this view's children; only the (context, false)
     * constructor calls it here.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.notice, this, true)
    }
    
    internal var languageContext: Context
    internal var listener: NoticeListener? = null
    /**
     * Set by setIsClosing and read twice by the auto-close, once on the timer thread and again on
     * the main thread, so a close that happens in between suppresses the extra noticeCloseTap.
     */
    internal var isClosing = false
    
    override fun setIsClosing() {
        this.isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return null
    }

    override fun updatePoints(info: ITGPointsInfo) {
    }

    /**
     * Empty until configure sets it to "notice" plus the prediction id; getID returns it.
     */
    internal var noticeId: String

    override fun getID(): String {
        return this.noticeId
    }

    constructor(context: Context?) : super(context) {
        this.languageContext = LanguageUtils.getContext(this.context)
        noticeId = ""

    }

    constructor(context: Context?, custom: Boolean) : super(context) {
        this.languageContext = LanguageUtils.getContext(this.context)
        this.noticeId = ""

        // With custom true nothing is inflated, leaving the layout to whoever supplies it.
        if(!custom) {
            this.loadLayout()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.languageContext = LanguageUtils.getContext(this.context)
        this.noticeId = ""
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.languageContext = LanguageUtils.getContext(this.context)
        this.noticeId = ""
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.languageContext = LanguageUtils.getContext(this.context)
        this.noticeId = ""
    }
    
    internal fun configure(result: PredictionWin, prediction: Poll, didWin: Boolean, totalPoints: Double, userAnswer: String) {
        // The tag holds the time configure ran, in milliseconds.
        tag = System.currentTimeMillis()
        
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            listener?.noticeCloseTap(this)
        }
        
        noticeId = "notice" + prediction.id

        if (didWin) {
            // The pattern drops a zero decimal, so a winAmount of 10.0 shows as "10" and 1234.5 as
            // "1,234.5".
            val df = java.text.DecimalFormat("#,##0.#")
            // Inside apply, this is the formatted string, passed as the argument of
            // notice_correct_points.
            df.format(result.winAmount).apply {
                findViewById<TextView>(R.id.tvTitle).text = languageContext.getString(R.string.notice_correct)
                findViewById<TextView>(R.id.tvPoints).text = languageContext.getString(R.string.notice_correct_points, this)
            }

            findViewById<TextView>(R.id.tvInfo).text = languageContext.getString(R.string.notice_correct_details, result.answer, prediction.question)
        } else {
            // Only the loss branch changes visibility, hiding the points and swapping the win icon
            // for the lose icon.
            findViewById<TextView>(R.id.tvTitle).text = languageContext.getString(R.string.notice_wrong)
            findViewById<TextView>(R.id.tvInfo).text = languageContext.getString(R.string.notice_wrong_details, userAnswer, prediction.question)
            findViewById<TextView>(R.id.tvPoints).visibility = View.GONE
            findViewById<ImageView>(R.id.iconLose).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iconWin).visibility = View.GONE
        }
        
        // Always one decimal place, so 1500.0 shows as "1,500.0".
        val df = java.text.DecimalFormat("#,##0.0")
        findViewById<TextView>(R.id.tvTotalPoints).text = df.format(totalPoints)
        findViewById<TextView>(R.id.tvScoreTitle).text = languageContext.getString(R.string.notice_total_score)
     
        // The Timer callback runs on the timer's own thread after 3.5 seconds, then posts the
        // fade and the auto-close to the main thread.
        Timer("animation1", false).schedule(3500L) {
            Handler(Looper.getMainLooper()).post {
                animateToPoints()
            }
        }
    }
    
    fun animateToPoints() {
        val animation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out_fast)
        // fillAfter keeps the faded-out state once the animation ends, so the text stays hidden.
        animation.fillAfter = true
        findViewById<LinearLayout>(R.id.textContainer).animation = animation
        findViewById<LinearLayout>(R.id.textContainer).startAnimation(animation)
        
        // This callback runs on the timer's own thread 450 ms after the fade starts.
        Timer("animation1", false).schedule(450L) {
            if (!isClosing) {
                if (isAttachedToWindow) {
                    // Close on the main thread, unless the notice was closed meanwhile
                    Handler(Looper.getMainLooper()).post {
                        if (!isClosing) {
                            listener?.noticeCloseTap(this@ITGNotice)
                        }
                    }
                }
                else {
                    // When the view is detached, the listener is called directly from the timer
                    // thread rather than the main thread.
                    listener?.noticeCloseTap(this@ITGNotice)
                }
            }
        }
    }
}
