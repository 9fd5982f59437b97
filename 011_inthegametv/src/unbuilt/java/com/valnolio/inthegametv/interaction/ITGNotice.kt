/*
 * Shows the outcome of a prediction: the question, the correct answer, and either a win message
 * with the points earned or a lose row with the user's own answer. The NoticeInfo passed to
 * configure drives the content, while applyDesign first sets the separator tint, fonts and answer
 * colors from the optional DesignInfo. When isTV reports false, a tap anywhere on the view goes to
 * NoticeListener; otherwise the view relies on focus, which startFocus gives to the notice itself.
 * setLayoutDirection can be called afterwards to switch text and row direction to match the
 * translation.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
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
    /**
     * Notified when the notice is tapped to close it
     */
    internal var listener: NoticeListener? = null

    internal var isClosing = false
    override var translation: Translation = Translation(context)

    /**
     * Stays empty until configure sets it to "notice" plus the prediction id; it is returned as
     * ID, so notices for the same prediction share an ID.
     */
    internal var noticeId: String = ""
    private var loadedPortrait = false

    override var promotionView: PromotionView? = null

    constructor(context: Context) : super(context) {
        loadedPortrait = isPortrait(context)
    }

    /**
     * With custom true nothing is inflated; the caller must supply a layout holding every id this
     * class looks up before calling configure.
     */
    constructor(context: Context, custom: Boolean) : super(context) {
        loadedPortrait = isPortrait(context)
        if (!custom) {
            loadLayout()
        }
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
        LayoutInflater.from(context).inflate(R.layout.notice, this, true)
    }

    internal fun configure(info: NoticeInfo, design: DesignInfo?, font:Font?, baseUrl:String) {
        tag = System.currentTimeMillis()
        noticeId = "notice${info.prediction.id}"
        applyDesign(design,font,baseUrl)

        findViewById<TextView>(R.id.tvTitle).text = info.prediction.question
        findViewById<TextView>(R.id.tvAnswerWin).text = info.correctAnswer

        if (info.didWin) {
            // Visibility is set in both branches, so the lose row matches this result whatever the
            // layout's default is.
            findViewById<LinearLayout>(R.id.llLose).visibility = View.GONE
            // A wager payout takes precedence; result.winAmount is used only when wagerWin is
            // null.
            var noticePoints = info.wagerWin ?: info.result.winAmount
            // Groups thousands and keeps at most one decimal: 1234.56 becomes 1,234.6 and 1500.0
            // becomes 1,500.
            val noticePointsRounded = DecimalFormat("#,##0.#").format(noticePoints)
            findViewById<TextView>(R.id.tvNoticeRow1).text = translation.translate(Translation.TRIVIA_CORRECT1)
            findViewById<TextView>(R.id.tvNoticeRow2).text = translation.translate(Translation.TRIVIA_CORRECT2, mapOf(TranslationKey.POINTS to noticePointsRounded))
        } else {
            findViewById<TextView>(R.id.tvAnswerLose).text = info.userAnswer
            findViewById<LinearLayout>(R.id.llLose).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoticeRow1).text = translation.translate(Translation.TRIVIA_WRONG)
            findViewById<TextView>(R.id.tvNoticeRow2).text = translation.translate(Translation.TRIVIA_WRONG2)
        }
        // The click handler reports fromButton as true even though the tap can land anywhere on
        // the notice.
        if (!context.isTV()) {
            setOnClickListener {
                listener?.noticeCloseTap(this@ITGNotice, true)
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override val analyticsInfo: AnalyticsInfo?
        get() = null

    override fun updatePoints(info: ITGPointsInfo) {
    }

    override val ID: String
        get() = noticeId

    override fun startFocus() {
        // Focuses the notice root itself, matching initialFocusView.
        requestFocus()
    }

    override val initialFocusView: View
        get() = this

    override fun getSlipViewHeight() = 0

    private fun applyDesign(design: DesignInfo?,font:Font?,baseUrl:String) {
        // The tint comes only from defaultButton.backgroundColor; Color.parseColor expects a form
        // such as #RRGGBB and throws IllegalArgumentException on anything else.
        design?.defaultButton?.backgroundColor?.let {
            findViewById<LinearLayout>(R.id.llSeparator)?.setBackgroundTintList(
                ColorStateList.valueOf(Color.parseColor(it))
            )
        }
        findViewById<ImageView>(R.id.ivRectangle).rotation = 90f
        RemoteFontManager.applyFont(listOf(
            findViewById<TextView>(R.id.tvTitle),
            findViewById<TextView>(R.id.tvNoticeRow1),
            findViewById<TextView>(R.id.tvNoticeRow2),
            findViewById<TextView>(R.id.tvAnswerWin),
            findViewById<TextView>(R.id.tvAnswerLose)
        ),this,design?.character?.fontFamily,font,baseUrl)
        // The answer colors always come from the app's correct and wrong resources, not from the
        // design.
        findViewById<TextView>(R.id.tvAnswerWin).setTextColor(ContextCompat.getColor(context,R.color.correct))
        findViewById<TextView>(R.id.tvAnswerLose).setTextColor(ContextCompat.getColor(context,R.color.wrong))
    }

    /**
     * Receives the notice that was tapped; fromButton is true for the tap handler set in
     * configure.
     */
    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup, fromButton: Boolean)
    }

    override fun isPortrait() = loadedPortrait

    open fun setLayoutDirection() {
        // Needs the inflated layout; it covers the same five text views as applyDesign plus the
        // llWin and llLose rows.
        if (translation.isRTL) {
            findViewById<TextView>(R.id.tvTitle).textDirection = View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvNoticeRow1).textDirection = View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvNoticeRow2).textDirection = View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvAnswerWin).textDirection = View.TEXT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvAnswerLose).textDirection = View.TEXT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.llLose).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.llWin).layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            findViewById<TextView>(R.id.tvTitle).textDirection = View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvNoticeRow1).textDirection = View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvNoticeRow2).textDirection = View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvAnswerWin).textDirection = View.TEXT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvAnswerLose).textDirection = View.TEXT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.llLose).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.llWin).layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }
}
