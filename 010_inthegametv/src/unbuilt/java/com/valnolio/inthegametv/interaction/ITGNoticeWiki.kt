/*
 * Displays one wiki notice: a title stripped of HTML, an optional remote icon, and a colour and
 * font taken from the design info. Only the constructor taking a Boolean false inflates
 * notice_wiki. configure looks up views from that layout, so it must run after loadLayout or after
 * a subclass's own inflation. It stores the id, then sets text direction, design, title, icon and
 * margins, in that order.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareFrameLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.HtmlUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait

open class ITGNoticeWiki: LifecycleAwareFrameLayout, ITGInteraction {

    /**
     * Receives close taps; while it is null, taps do nothing.
     */
    internal var listener: NoticeWikiListener? = null

    private var wikiId = ""
    internal var isClosing = false
    override var translation: Translation = Translation(getContext())
    /**
     * Orientation is captured once, at construction, and isPortrait() reports it; later rotations
     * don't change it.
     */
    private var loadedPortrait: Boolean = isPortrait(context)
    override var promotionView: PromotionView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, custom: Boolean) : super(context) {
        if (!custom) {   // custom subclasses inflate their own layout
            loadLayout()
        }
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.notice_wiki, this, true)
    }

    internal fun configure(wiki: Wiki, designInfo: DesignInfo?, font: Font?, imageBaseURL: String) {
        // Stamps the view with the configure time, in milliseconds, as a Long tag.
        tag = System.currentTimeMillis()

        wikiId = wiki.id

        setLayoutDirection()
        applyDesign(designInfo, font, imageBaseURL)

        findViewById<TextView>(R.id.tvTitle).text = HtmlUtils.stripHtml(wiki.content)
        setupIcon(wiki.icon, imageBaseURL)
        setupMargin(wiki)

        // Off TV, a tap anywhere on the notice reports a close with fromButton true; on TV no
        // click handler is set here.
        if (!isTV(context)) {
            setOnClickListener {
                listener?.noticeWikiCloseTap(this, true)
            }
        }
    }

    /**
     * A notice has no slip view, analytics or points, so these members return 0 or null, or do
     * nothing.
     */
    override fun getSlipViewHeight(): Int = 0

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? = null

    override fun updatePoints(info: ITGPointsInfo) {}

    override fun getID(): String = wikiId

    /**
     * The notice itself is the initial focus target, and it is also what startFocus focuses.
     */
    override fun getInitialFocusView(): View {
        return this
    }

    override fun startFocus() {
        requestFocus()
    }

    private fun setupIcon(icon: String, imageBaseURL: String) {
        // Clears any earlier icon first, so a reused view shows none when the new wiki has no
        // icon.
        findViewById<ImageView>(R.id.ivLogo).setImageDrawable(null)
        if (icon.isNotEmpty()) {
            // The base's trailing slash is dropped, so icon "/a.png" on base "img/" gives
            // "img/a.png".
            val imageURL = imageBaseURL.removeSuffix("/") + icon

            Picasso.get().load(imageURL).into(findViewById<ImageView>(R.id.ivLogo))

        }
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseURL: String) {
        findViewById<ImageView>(R.id.ivRectangle).rotation = 90f

        designInfo?.character?.let {
            it.textColor?.let { textColor ->
                if (textColor.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(textColor))
                }
            }
        }

        RemoteFontManager.applyFont(findViewById<TextView>(R.id.tvTitle), this, designInfo?.character?.fontFamily,
                font, resourceBaseURL)
    }

    private fun setupMargin(wiki: Wiki) {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        val tvTitleLP = tvTitle.layoutParams as ViewGroup.MarginLayoutParams
        // Text is pushed 25 dp from the start only when an icon is shown; without one the start
        // margin is 0.
        tvTitleLP.marginStart = if (wiki.icon.isNotEmpty()) dpToPixel(TEXT_MARGIN_START_EXPANDED, context) else 0
        tvTitle.layoutParams = tvTitleLP

        // Uses the current orientation, not loadedPortrait. Portrait gives 15; landscape gives 25
        // with an icon or 20 without. The value is assigned without dp conversion.
        val marginTop = if (isPortrait(context)) MARGIN_TOP_PORTRAIT else {
            if (wiki.icon.isNotEmpty()) MARGIN_TOP_EXPANDED else MARGIN_TOP
        }

        val clNotice = findViewById<ConstraintLayout>(R.id.clNotice)
        val clLP = clNotice.layoutParams as ViewGroup.MarginLayoutParams
        clLP.topMargin = marginTop
        clNotice.layoutParams = clLP
    }

    override fun isPortrait(): Boolean = loadedPortrait

    /**
     * Open so subclasses can override it; configure calls it before the design is applied.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL) {
            findViewById<TextView>(R.id.tvTitle).textDirection = View.TEXT_DIRECTION_RTL
        }
        else {
            findViewById<TextView>(R.id.tvTitle).textDirection = View.TEXT_DIRECTION_LTR
        }
    }

    interface NoticeWikiListener {
        fun noticeWikiCloseTap(view: ViewGroup, fromButton: Boolean)
    }

    companion object {
        const val TEXT_MARGIN_START_EXPANDED = 25
        const val MARGIN_TOP_PORTRAIT = 15
        const val MARGIN_TOP_EXPANDED = 25
        const val MARGIN_TOP = 20
    }

}
