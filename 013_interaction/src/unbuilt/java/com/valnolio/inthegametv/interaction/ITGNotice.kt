/*
 * Shows the result of a prediction: its question, the correct answer, and either the points won or
 * the answer the user gave. The view is built first; the Boolean constructor inflates the notice
 * layout unless custom is true. configure then stamps the tag, builds the ID, applies design
 * colors and fonts, and fills the texts. The screen orientation is read once, in whichever
 * constructor runs, and isPortrait reports that value afterwards. updatePoints does nothing here,
 * and getAnalyticsInfo returns null.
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
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.valnolio.inthegametv.NoticeInfo
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareFrameLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.isPortrait
import kotlinx.android.synthetic.main.notice.view.*
import java.text.DecimalFormat

internal open class ITGNotice: LifecycleAwareFrameLayout, ITGInteraction {
    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup, fromButton: Boolean)
    }

    internal var listener: NoticeListener? = null
    /**
     * Set to true only by setIsClosing; nothing in this class sets it back to false.
     */
    internal var isClosing = false
    override var translation: Translation = Translation(context)
    /**
     * Stays empty until configure runs, so getID returns an empty string before that.
     */
    internal var noticeId = ""
    override fun getSlipViewHeight(): Int {
        return 0
    }

    /**
     * Records the orientation at construction time, so it does not follow later rotations.
     */
    private var loadedPortrait = false
    override var promotionView: PromotionView? = null

    constructor(context: Context) : super(context) {
        loadedPortrait = context.isPortrait()
    }

    /**
     * Passing custom as true skips inflation; configure and applyDesign read views from the notice
     * layout, so that layout must be present before they are called.
     */
    constructor(context: Context, custom: Boolean) : super(context) {
        loadedPortrait = context.isPortrait()
        if (!custom)
            loadLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = context.isPortrait()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        loadedPortrait = context.isPortrait()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = context.isPortrait()
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.notice, this, true)
    }

    internal fun configure(info: NoticeInfo, designInfo: DesignInfo?, font: Font?, baseUrl: String) {
        // Marks the view with the time, in milliseconds, when it was configured.
        tag = System.currentTimeMillis()
        // For example, a prediction id of 42 gives "notice42".
        noticeId = "notice" + info.prediction.id
        applyDesign(designInfo, font, baseUrl)
        tvTitle.text = info.prediction.question
        tvAnswerWin.text = info.correctAnswer

        if (info.didWin) {
            llLose.visibility = View.GONE

            // A non-null wagerWin takes precedence; otherwise the result's winAmount is shown.
            val points = info.wagerWin ?: info.result.winAmount

            // Groups thousands and keeps at most one decimal digit, e.g. 1234.56 becomes "1,234.6"
            // and 1500 becomes "1,500"; separators follow the default locale.
            val formatter = DecimalFormat("#,##0.#")
            val formattedPoints = formatter.format(points)
            tvNoticeRow1.text = translation.translate(Translation.TRIVIA_CORRECT1)
            // The formatted amount fills the POINTS placeholder of the translated text.
            tvNoticeRow2.text = translation.translate(Translation.TRIVIA_CORRECT2, mapOf(TranslationKey.POINTS to formattedPoints))
        } else {
            // Both branches set llLose's visibility, so calling configure again on the same view
            // cannot leave a stale state.
            tvAnswerLose.text = info.userAnswer
            llLose.visibility = View.VISIBLE

            tvNoticeRow1.text = translation.translate(Translation.TRIVIA_WRONG)
            tvNoticeRow2.text = translation.translate(Translation.TRIVIA_WRONG2)
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return null
    }

    override fun updatePoints(info: ITGPointsInfo) {

    }

    override fun getID(): String {
        return noticeId
    }

    override fun getInitialFocusView(): View {
        return this
    }

    override fun startFocus() {
        requestFocus()
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseURL: String) {
        // Only a non-empty default button color tints the separator; a malformed non-empty value
        // makes Color.parseColor throw.
        designInfo?.let {
            val color = it.defaultButton?.backgroundColor
            color?.takeIf { it.isNotEmpty() }?.let {
                llSeparator?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(it))
            }
        }

        // Mirror the rectangle rotation for right-to-left layouts
        ivRectangle.rotation = if (translation.isRTL())
            -90f
        else
            90f

        // All five text views take the design's character font family, with the given font and
        // base URL passed along.
        val textViews = listOf(tvTitle, tvNoticeRow1, tvNoticeRow2, tvAnswerWin, tvAnswerLose)
        RemoteFontManager.applyFont(
                textViews,
                this,
                designInfo?.character?.fontFamily,
                font,
                resourceBaseURL
        )
        // The answer colors come from fixed resources and are not affected by designInfo.
        tvAnswerWin.setTextColor(ContextCompat.getColor(context, R.color.correct))
        tvAnswerLose.setTextColor(ContextCompat.getColor(context, R.color.wrong))
    }

    /**
     * Reports the orientation captured at construction, not the current one.
     */
    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    override fun marginBottomForSidebar(): Int {
        // Calls the ITGInteraction default implementation explicitly.
        return super<ITGInteraction>.marginBottomForSidebar()
    }
}
