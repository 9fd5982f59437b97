/*
 * Shows a notice with the user's available points and a gray progress bar that fills over a given
 * time. Construction records orientation and, unless built as custom, inflates the layout.
 * configure then fills the title and starts a background thread that advances the bar every
 * INDICATOR_DELAY ms. The thread posts each step to the bar's message queue and stops when the bar
 * is full or when setIsClosing has set isClosing, which the loop reads on each pass.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareFrameLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.isPortrait

internal open class ITGNotEnoughPoints : LifecycleAwareFrameLayout, ITGInteraction {


    internal var isClosing = false
    override var translation = Translation(context)

    /**
     * Counts the ticks already shown; indicatorMax is the tick count at which the bar is full, and
     * configure replaces it.
     */
    private var indicatorProgress = 0
    private var indicatorMax = 100
    /**
     * Orientation is captured once at construction and returned by isPortrait, so a later rotation
     * does not change it.
     */
    private var loadedPortrait = false

    override var promotionView: PromotionView? = null

    constructor(context: Context) : super(context) {
        loadedPortrait = isPortrait(context)
    }

    /**
     * With custom true no layout is inflated, so the caller must provide views with the ids used
     * here (tvTitle, closeButton, lpi_progress) before configure or startFocus.
     */
    constructor(context: Context, custom: Boolean) : super(context) {
        loadedPortrait = isPortrait(context)
        if (!custom)
            loadLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = isPortrait(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        loadedPortrait = isPortrait(context)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        loadedPortrait = isPortrait(context)
    }

    internal fun loadLayout() {
        val mLayoutInflater = LayoutInflater.from(context)
        mLayoutInflater.inflate(R.layout.not_enough_points_notice, this, true)
    }


    internal fun configure(totalPoints: Double, indicatorMax: Long, design: DesignInfo?,font:Font?,baseUrl:String) {
        // Converts the duration in ms to ticks: 5000 ms / 50 = 100 ticks, so the bar fills in
        // about five seconds.
        this.indicatorMax = (indicatorMax / INDICATOR_DELAY).toInt()
        tag = System.currentTimeMillis()

        RemoteFontManager.applyFont(findViewById<TextView>(R.id.tvTitle),this,design?.character?.fontFamily,font,baseUrl)
        // Points are truncated, not rounded: 12.9 shows as 12.
        findViewById<TextView>(R.id.tvTitle).text = translation.translate(Translation.PREDICTION_POINTS_AVAILABLE, mapOf(TranslationKey.POINTS to "${totalPoints.toInt()}"))
        setupIndicator()
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Derived from the identity hash, so each instance has its own ID without any configure call.
     */
    override val ID: String
        get() = hashCode().toString()

    override fun startFocus() {
        findViewById<TextView>(R.id.closeButton).requestFocus()
    }
    override val initialFocusView: View
        get() = findViewById<TextView>(R.id.closeButton)

    /// INDICATOR

    private var indicatorThread: Thread? = null

    private fun setupIndicator() {
        setupIndicatorColor()

        findViewById<ProgressBar>(R.id.lpi_progress)?.max = indicatorMax
        indicatorThread = Thread(indicatorUpdateRunnable)
        indicatorThread?.start()
    }

    private fun setupIndicatorColor() {
        findViewById<ProgressBar>(R.id.lpi_progress)?.progressTintList = ColorStateList.valueOf(Color.GRAY)
    }

    private val indicatorUpdateRunnable = Runnable {
        // Runs off the main thread; each pass adds one tick, hands the view update to the UI
        // thread through post, then sleeps one delay. An interrupt during sleep is swallowed, so
        // only the loop condition ends it.
        while (indicatorProgress < indicatorMax && !isClosing) {
            indicatorProgress++
            findViewById<ProgressBar>(R.id.lpi_progress)?.post {
                findViewById<ProgressBar>(R.id.lpi_progress)?.progress = indicatorProgress
            }
            try {
                Thread.sleep(INDICATOR_DELAY)
            } catch (e: Exception) {

            }
        }

        // After the loop the thread interrupts itself and drops the reference, so the field no
        // longer holds the finished thread.
        try {
            indicatorThread?.interrupt()
        } catch (e: Exception) {

        } finally {
            indicatorThread = null
        }
    }

    override fun getSlipViewHeight() = 0

    override fun isPortrait() = loadedPortrait

    companion object {
        private const val INDICATOR_DELAY = 50L
    }

    override val analyticsInfo: AnalyticsInfo?
        get() = null

    override fun updatePoints(info: ITGPointsInfo) {
    }
}
