/*
 * Shows a notice card with the outcome of a prediction poll. configure fills in the win or loss
 * text and the total points, wires the close button to the NoticeListener, and 3.5 s later passes
 * the view to a ConfigureTimerTask. animateToPoints fades out the text container and 450 ms later
 * passes the view to an AnimateToPointsTimerTask. setIsClosing only raises the isClosing flag.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.util.Timer

open class ITGNotice: LinearLayout, ITGInteraction {
    /**
     * Receives close-button taps along with this view; while it is null, taps are ignored.
     */
    internal var listener: NoticeListener? = null

    internal var isClosing: Boolean = false

    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup)
    }

    constructor(context: Context?) : super(context)
    /**
     * Only this constructor inflates the layout, and only when custom is false; the other
     * constructors leave loadLayout to the caller.
     */
    constructor(context: Context?, custom: Boolean): super(context) { if (!custom) loadLayout() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.notice, this, true)
    }

    /**
     * Every child view is looked up by id, so the layout must already be inflated. On a loss, the
     * title, the lose icon and userAnswer replace the win content and the points line.
     */
    internal fun configure(result: PredictionWin, prediction: Poll, didWin: Boolean, totalPoints: Double, userAnswer: String) {

        tag = System.currentTimeMillis()

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { listener?.noticeCloseTap(this) }

        if (didWin) {
            // Keeps at most one decimal: 12.0 shows "12" and 12.34 shows "12.3", with
            // default-locale separators.
            val format = DecimalFormat("##0.#")
            val winAmount = format.format(result.winAmount)

            findViewById<TextView>(R.id.tvPoints).text = "+${winAmount} pts"
            findViewById<TextView>(R.id.tvInfo).text = "for choosing \"${result.answer}\" on \"${prediction.question}\""
        } else {
            findViewById<TextView>(R.id.tvTitle).text = "Wrong Prediction"
            findViewById<TextView>(R.id.tvInfo).text = "You answered \"${userAnswer}\" on \"${prediction.question}\""
            findViewById<TextView>(R.id.tvPoints).visibility = View.GONE
            findViewById<ImageView>(R.id.iconLose).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iconWin).visibility = View.GONE
        }

        // Always shows one decimal, so 7 becomes "7.0".
        val totalPointsFormat = DecimalFormat("##0.0")

        findViewById<TextView>(R.id.tvTotalPoints).text = totalPointsFormat.format(totalPoints)

        // Non-daemon timer whose task runs once after 3500 ms on the timer's own thread, not the
        // UI thread.
        val timer = Timer("animation1", false)
        timer.schedule(ConfigureTimerTask(this), 3500.toLong() )
    }

    override val analyticsInfo: AnalyticsInfo?
        get() = null

    override fun setIsClosing() {
        isClosing = true
    }

    fun animateToPoints() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fast)
        animation.fillAfter = true
        findViewById<LinearLayout>(R.id.textContainer).animation = animation
        findViewById<LinearLayout>(R.id.textContainer).startAnimation(animation)

        val timer = Timer("animation1", false)
        timer.schedule(AnimateToPointsTimerTask(this), 450.toLong() )
    }

}
