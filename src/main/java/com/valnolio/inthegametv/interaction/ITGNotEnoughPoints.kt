/*
 * Shows the viewer their available prediction points in a translated title, with a progress bar
 * that fills over a given wait time. A constructor or loadLayout inflates the layout. After that,
 * configure applies the font, sets the title and the bar's maximum, and starts a background
 * thread. That thread steps the bar every INDICATOR_DELAY milliseconds and posts each value to the
 * UI thread. It stops once the bar is full or after setIsClosing sets isClosing, and orientation
 * is captured once at construction and reported by isPortrait.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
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

open class ITGNotEnoughPoints : LifecycleAwareFrameLayout, ITGInteraction {

    override lateinit var translation: Translation
    /**
     * Set by setIsClosing; the indicator loop checks it before each step and stops early once it
     * is true.
     */
    internal var isClosing = false
    override var promotionView: PromotionView? = null

    companion object {
        private const val INDICATOR_DELAY = 50L
    }

    /**
     * Steps taken so far; the indicator thread keeps stepping until this reaches indicatorMax,
     * which configure overwrites.
     */
    private var indicatorProgress: Int = 0
    private var indicatorMax: Int = 100
    private var indicatorThread: Thread? = null

    /**
     * Orientation at construction time; isPortrait returns this rather than the current
     * orientation.
     */
    private var loadedPortrait = false

    override val slipViewHeight: Int
        get() = 0

    constructor(context: Context) : super(context) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
    }

    /**
     * With custom false the default layout is inflated here; the other constructors inflate
     * nothing, so a layout with tvTitle, closeButton and lpi_progress must be in place before
     * configure runs.
     */
    constructor(context: Context, custom: Boolean) : super(context) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.not_enough_points_notice, this, true)
    }

    /**
     * Must run after a layout is inflated, since tvTitle is looked up without a null check, and
     * each call starts a new indicator thread. For example, a 3000 ms wait gives indicatorMax 60,
     * so 60 steps of 50 ms fill the bar in about three seconds; a wait under 50 ms gives 0 and the
     * thread ends at once.
     */
    internal fun configure(
        totalPoints: Double,
        inPlayExtraWaitTime: Long,
        designInfo: DesignInfo?,
        remoteFont: Font?,
        baseUrl: String
    ) {
        // One indicator step per INDICATOR_DELAY
        indicatorMax = (inPlayExtraWaitTime / 50).toInt()
        // Stamps the view with its configuration time in milliseconds.
        tag = System.currentTimeMillis()
        RemoteFontManager.applyFont(
            findViewById<TextView>(R.id.tvTitle),
            this,
            designInfo?.character?.fontFamily,
            remoteFont,
            baseUrl
        )
        // Points are truncated to a whole number before formatting, so 12.9 shows as 12.
        findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(
                Translation.PREDICTION_POINTS_AVAILABLE,
                mapOf(
                    Pair(
                        TranslationKey.POINTS,
                        totalPoints.toInt().toString()
                    )
                )
            )

        setupIndicator()
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? =
        null

    override fun updatePoints(info: ITGPointsInfo) {
        //do nothing
    }

    /**
     * The ID comes from the object's hash code, not from any configured data.
     */
    override fun getID(): String {
        return hashCode().toString()
    }

    /**
     * The close button takes initial focus, so the layout must contain closeButton.
     */
    override fun getInitialFocusView(): View {
        return findViewById<TextView>(R.id.closeButton)
    }

    override fun startFocus() {
        findViewById<TextView>(R.id.closeButton).requestFocus()
    }

    private fun setupIndicator() {
        setupIndicatorColor()

        // If lpi_progress is absent the max is skipped, yet the thread still runs and its posted
        // updates are skipped too.
        findViewById<ProgressBar>(R.id.lpi_progress)?.max = indicatorMax
        indicatorThread = Thread(indicatorUpdateRunnable)
        indicatorThread?.start()
    }

    private fun setupIndicatorColor() {
        findViewById<ProgressBar>(R.id.lpi_progress)?.apply {
            progressTintList = ColorStateList.valueOf(Color.GRAY)
        }
    }

    /**
     * Runs off the UI thread, so each progress change goes through post to reach the ProgressBar
     * on the UI thread; the posted block reads indicatorProgress when it runs, which may already
     * be a later step. An exception during sleep is swallowed and the loop carries on.
     */
    private val indicatorUpdateRunnable = Runnable {
        while (indicatorProgress < indicatorMax && !isClosing) {
            indicatorProgress += 1

            findViewById<ProgressBar>(R.id.lpi_progress)?.post {
                findViewById<ProgressBar>(R.id.lpi_progress)?.progress = indicatorProgress
            }

            try {
                Thread.sleep(INDICATOR_DELAY)
            } catch (ignored: Exception) {
            }
        }
        // Clears indicatorThread once the loop ends, whether the bar filled or closing was
        // requested.
        try {
            indicatorThread?.interrupt()
        } catch (ignored: Exception) {
        } finally {
            indicatorThread = null
        }
    }

    override fun isPortrait(): Boolean = loadedPortrait

    override fun marginBottomForSidebar(): Int {
        return super<ITGInteraction>.marginBottomForSidebar()
    }
}
