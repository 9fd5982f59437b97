/*
 * Shows the outcome of a prediction: the question, the correct answer, and either the points won
 * or the user's wrong answer. A constructor or loadLayout inflates the layout. configure then sets
 * the ID, applies colours and fonts through applyDesign, and fills the texts for the win or lose
 * case. Off TV, it also makes a tap on the notice report a close to NoticeListener.
 * setLayoutDirection switches the texts and answer rows between right-to-left and left-to-right
 * according to the translation, and needs the layout to exist first.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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

import java.text.DecimalFormat

open class ITGNotice : LifecycleAwareFrameLayout, ITGInteraction {

    override lateinit var translation: Translation
    /**
     * Receives close taps; while it is null, tapping the notice does nothing.
     */
    internal var listener: NoticeListener? = null
    internal var isClosing = false
    /**
     * Empty until configure sets it; getID returns it, so two notices for the same prediction
     * report the same ID.
     */
    internal var noticeId = ""
    override var promotionView: PromotionView? = null

    /**
     * Orientation at construction time, returned by isPortrait instead of the current orientation.
     */
    private var loadedPortrait = false

    override val slipViewHeight: Int
        get() = 0

    constructor(context: Context) : super(context) {
        translation = Translation(context)
        loadedPortrait = context.isPortrait()
    }

    /**
     * With custom false the default notice layout is inflated; the other constructors inflate
     * nothing, so a layout holding every id used below must exist before configure or
     * setLayoutDirection.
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
        LayoutInflater.from(context).inflate(R.layout.notice, this, true)
    }

    /**
     * Views are looked up without null checks, so a layout missing any of these ids throws here.
     * The ID is notice followed by the prediction id, for example notice42 for id 42.
     */
    internal fun configure(
        info: NoticeInfo,
        designInfo: DesignInfo?,
        remoteFont: Font?,
        baseUrl: String
    ) {
        // Stamps the view with its configuration time in milliseconds.
        tag = System.currentTimeMillis()
        noticeId = "notice${info.prediction.id}"

        // Design is applied before the texts are set, and the answer colours it sets are the same
        // for a win and a loss.
        applyDesign(designInfo, remoteFont, baseUrl)
        findViewById<TextView>(R.id.tvTitle).text = info.prediction.question
        findViewById<TextView>(R.id.tvAnswerWin).text = info.correctAnswer

        if (info.didWin) {
            findViewById<LinearLayout>(R.id.llLose).visibility = View.GONE
            // A wager win amount takes priority; only when it is null is the result's winAmount
            // shown.
            val points = info.wagerWin ?: info.result.winAmount
            // Groups thousands and keeps at most one decimal place, so 1234.56 shows as 1,234.6
            // and 1500.0 as 1,500.
            val format = "#,##0.#"
            val formatter = DecimalFormat(format)
            val pointsString: String = formatter.format(points)
            findViewById<TextView>(R.id.tvNoticeRow1).text =
                translation.translate(Translation.TRIVIA_CORRECT1)
            findViewById<TextView>(R.id.tvNoticeRow2).text =
                translation.translate(
                    Translation.TRIVIA_CORRECT2,
                    mapOf(
                        Pair(TranslationKey.POINTS, pointsString)
                    )
                )
        } else {
            // Only the lose branch fills tvAnswerLose; on a win it keeps the layout's own text
            // while hidden.
            findViewById<TextView>(R.id.tvAnswerLose).text = info.userAnswer
            findViewById<LinearLayout>(R.id.llLose).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoticeRow1).text =
                translation.translate(Translation.TRIVIA_WRONG)
            findViewById<TextView>(R.id.tvNoticeRow2).text =
                translation.translate(Translation.TRIVIA_WRONG2)
        }

        // The listener is read at tap time, so it can be set after configure; the tap always
        // passes fromButton as true.
        if (!context.isTV()) {/*tapping the notice closes it on non-TV devices*/
            setOnClickListener {
                listener?.noticeCloseTap(this, true)
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? =
        null

    override fun updatePoints(info: ITGPointsInfo) {
        //do nothing
    }

    override fun getID(): String {
        return noticeId
    }

    override fun getInitialFocusView(): View {
        // The whole notice is the focus target rather than a child view.
        return this
    }

    override fun startFocus() {
        this.requestFocus()
    }

    private fun applyDesign(
        designInfo: DesignInfo?,
        remoteFont: Font?,
        baseUrl: String
    ) {
        // Only a non-null default button background colour tints the separator; Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        designInfo?.defaultButton?.backgroundColor?.let {
            findViewById<LinearLayout>(R.id.llSeparator)?.backgroundTintList =
                ColorStateList.valueOf(
                    Color.parseColor(
                        it
                    )
                )
        }

        // Sets an absolute rotation of 90 degrees, so repeated configure calls don't add up.
        findViewById<ImageView>(R.id.ivRectangle).rotation = 90f


        // All five texts get the same font, taken from the design's font family and the remote
        // font.
        val textViews = listOf(
            findViewById<TextView>(R.id.tvTitle),
            findViewById<TextView>(R.id.tvNoticeRow1),
            findViewById<TextView>(R.id.tvNoticeRow2),
            findViewById<TextView>(R.id.tvAnswerWin),
            findViewById<TextView>(R.id.tvAnswerLose)
        )
        RemoteFontManager.applyFont(
            textViews,
            this,
            designInfo?.character?.fontFamily,
            remoteFont,
            baseUrl
        )
        // The correct answer always gets the correct colour and the user's answer the wrong
        // colour, whatever the outcome.
        findViewById<TextView>(R.id.tvAnswerWin).setTextColor(
            ContextCompat.getColor(context, R.color.correct)
        )
        findViewById<TextView>(R.id.tvAnswerLose).setTextColor(
            ContextCompat.getColor(context, R.color.wrong)
        )
    }

    override fun isPortrait(): Boolean = loadedPortrait

    /**
     * configure does not call this, so until it runs the text and layout directions stay as the
     * layout defines them. Both branches set the same five TextViews and two rows, so a view added
     * to one branch needs adding to the other.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            findViewById<TextView>(R.id.tvTitle).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvNoticeRow1).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvNoticeRow2).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvAnswerWin).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvAnswerLose).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.llLose).layoutDirection =
                View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.llWin).layoutDirection =
                View.LAYOUT_DIRECTION_RTL
        } else {
            findViewById<TextView>(R.id.tvTitle).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvNoticeRow1).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvNoticeRow2).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvAnswerWin).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvAnswerLose).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.llLose).layoutDirection =
                View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.llWin).layoutDirection =
                View.LAYOUT_DIRECTION_LTR
        }
    }

    override fun marginBottomForSidebar(): Int {
        return super<ITGInteraction>.marginBottomForSidebar()
    }

    /**
     * noticeView is the notice itself; configure passes fromButton as true for a tap on the
     * notice.
     */
    interface NoticeListener {
        fun noticeCloseTap(noticeView: ViewGroup, fromButton: Boolean)
    }
}
