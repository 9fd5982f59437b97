/*
 * Shows a wiki entry as a notice: its content with HTML stripped, plus an optional icon loaded
 * with Picasso. The view is built first; the Boolean constructor inflates the wiki layout unless
 * custom is true. configure then stamps the tag, stores the wiki id, applies design, sets the
 * text, loads the icon and adjusts margins. Whether the icon string is empty decides both the
 * text's start margin and part of the top margin. Orientation is captured at construction for
 * isPortrait, but setupMargin reads the current orientation.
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
import kotlinx.android.synthetic.main.notice_wiki.view.*

internal open class ITGNoticeWiki: LifecycleAwareFrameLayout, ITGInteraction {
    // Stays empty until configure runs, so getID returns an empty string before that.
    private var wikiId = ""
    internal var isClosing = false
    override var translation: Translation = Translation(context)
    override fun getSlipViewHeight(): Int {
        return 0
    }

    private var loadedPortrait = false
    override var promotionView: PromotionView? = null

    constructor(context: Context) : super(context) {
        loadedPortrait = context.isPortrait()
    }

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
        LayoutInflater.from(context).inflate(R.layout.notice_wiki, this, true)
    }

    internal fun configure(wiki: Wiki, designInfo: DesignInfo?, font: Font?, imageBaseURL: String) {
        // Marks the view with the time, in milliseconds, when it was configured.
        tag = System.currentTimeMillis()
        wikiId = wiki.id
        applyDesign(designInfo, font, imageBaseURL)
        tvTitle.text = HtmlUtils.stripHtml(wiki.content)
        // setupIcon and setupMargin both branch on whether wiki.icon is empty, so the logo and the
        // text spacing stay consistent.
        setupIcon(wiki.icon, imageBaseURL)
        setupMargin(wiki)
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
        return wikiId
    }

    override fun getInitialFocusView(): View {
        return this
    }

    override fun startFocus() {
        requestFocus()
    }

    private fun setupIcon(icon: String, imageBaseURL: String) {
        // Clearing first means an empty icon leaves the logo blank rather than showing an image
        // from an earlier configure.
        ivLogo.setImageDrawable(null)
        if (icon.isNotEmpty()) {
            // One trailing slash is removed from the base before joining. For example, "assets/"
            // plus "/a.png" gives "assets/a.png"; an icon without a leading slash is joined with
            // no separator.
            val iconUrl = imageBaseURL.removeSuffix("/") + icon
            Picasso.get().load(iconUrl).into(ivLogo)
        }
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseURL: String) {
        // Mirror the rectangle rotation for right-to-left layouts
        ivRectangle.rotation = if (translation.isRTL())
            -90f
        else
            90f

        // Only a non-empty character text color is applied; a malformed value makes
        // Color.parseColor throw.
        designInfo?.let {
            val characterTextColor = it.character?.textColor
            characterTextColor?.let {
                if (it.isNotEmpty()) {
                    tvTitle.setTextColor(Color.parseColor(it))
                }
            }
        }

        RemoteFontManager.applyFont(
                tvTitle,
                this,
                designInfo?.character?.fontFamily,
                font,
                resourceBaseURL
        )
    }

    private fun setupMargin(wiki: Wiki) {
        // With an icon, the text is pushed 25 dp (converted to pixels) from the start edge to make
        // room for the logo; without one, the margin is 0.
        val textMarginStart = if (wiki.icon.isNotEmpty()) TEXT_MARGIN_START_EXPANDED.dpToPixel(context) else 0
        val params = tvTitle.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = textMarginStart
        tvTitle.layoutParams = params

        // In portrait the top margin is always 15. In landscape it is 25 with an icon and 20
        // without. These values are assigned directly to topMargin, which is in pixels.
        val margin = if (context.isPortrait())
            MARGIN_TOP_PORTRAIT
        else if (wiki.icon.isNotEmpty())
            MARGIN_TOP_EXPANDED
        else
            MARGIN_TOP
        val clParams = clNotice.layoutParams as ViewGroup.MarginLayoutParams
        clParams.topMargin = margin
        clNotice.layoutParams = clParams
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    override fun marginBottomForSidebar(): Int {
        return super<ITGInteraction>.marginBottomForSidebar()
    }

    companion object {
        /**
         * The only constant passed through dpToPixel; the three top-margin values are used as they
         * stand.
         */
        const val TEXT_MARGIN_START_EXPANDED = 25
        const val MARGIN_TOP_PORTRAIT = 15
        const val MARGIN_TOP_EXPANDED = 25
        const val MARGIN_TOP = 20
    }
}
