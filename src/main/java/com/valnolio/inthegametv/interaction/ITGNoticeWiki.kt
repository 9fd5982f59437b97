/*
 * Shows a tappable notice built from a Wiki: the HTML-stripped content as the title, an optional
 * icon loaded with Picasso, and colors and font from the design info. Once the layout is inflated,
 * configure runs the setup in order: text direction from the translation, design, title, icon,
 * then margins that depend on orientation and on whether there is an icon. Closing is reported
 * through NoticeWikiListener. The ITGInteraction members give the focus view and the wiki id, and
 * fixed answers for points, analytics and slip height.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.updateLayoutParams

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

open class ITGNoticeWiki : LifecycleAwareFrameLayout, ITGInteraction {

    // Id of the last configured wiki, returned by getID; it stays empty until configure runs.
    private var wikiId: String = ""
    internal var listener: NoticeWikiListener? = null
    override var translation: Translation = Translation(context)
    internal var isClosing = false
    // Orientation captured once in each constructor; isPortrait reports this value, not the
    // current one, so it does not change after a rotation.
    private var loadedPortrait = false
    override var promotionView: PromotionView? = null

    override val slipViewHeight: Int
        get() = 0

    companion object {
        /**
         * Start margin in dp, converted with dpToPixel, given to the title only when an icon is
         * shown.
         */
        const val TEXT_MARGIN_START_EXPANDED = 25
        const val MARGIN_TOP_PORTRAIT = 15
        const val MARGIN_TOP_EXPANDED = 25
        const val MARGIN_TOP = 20
    }

    interface NoticeWikiListener {
        fun noticeWikiCloseTap(view: ViewGroup, fromButton: Boolean)
    }

    constructor(context: Context) : super(context) {
        loadedPortrait = context.isPortrait
    }

    // Only with custom false is the default layout inflated here; otherwise the caller must call
    // loadLayout before configure, since configure reaches the inflated child views.
    constructor(context: Context, custom: Boolean) : super(context) {
        loadedPortrait = context.isPortrait
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = context.isPortrait
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadedPortrait = context.isPortrait
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = context.isPortrait
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.notice_wiki, this, true)
    }

    internal fun configure(wiki: Wiki, designInfo: DesignInfo?, font: Font?, imageBaseURL: String) {
        // Stamps the view with the time of configuration in milliseconds; each call overwrites the
        // previous value.
        tag = System.currentTimeMillis()

        wikiId = wiki.id
        setLayoutDirection()
        applyDesign(designInfo, font, imageBaseURL)
        tvTitle.text = HtmlUtils.stripHtml(wiki.content)
        setupIcon(wiki.icon, imageBaseURL)
        setupMargin(wiki)

        // On non-TV devices a tap anywhere on the notice is reported as a close with fromButton
        // true; on TV no click listener is set.
        if (!context.isTV()) {
            setOnClickListener {
                listener?.noticeWikiCloseTap(this, true)
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return null
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // We don't show points in this case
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
        // Cleared first so a reconfigured view does not keep the previous icon, including when the
        // new icon is empty.
        ivLogo.setImageDrawable(null)

        if (icon.isNotEmpty()) {
            // Only a trailing slash of the base is dropped, so "res/" joined with "/a.png" gives
            // "res/a.png".
            val url = imageBaseURL.removeSuffix("/") + icon
            Picasso.get().load(url).into(ivLogo)
        }
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseURL: String) {
        ivRectangle.rotation = 90f

        // Empty colors are skipped; a non-empty string that Color.parseColor cannot read throws
        // IllegalArgumentException.
        designInfo?.character?.textColor?.let { color ->
            if (color.isNotEmpty()) {
                tvTitle.setTextColor(Color.parseColor(color))
            }
        }

        with(RemoteFontManager) {
            tvTitle.applyFont(this@ITGNoticeWiki, designInfo?.character?.fontFamily, font, resourceBaseURL)
        }
    }

    private fun setupMargin(wiki: Wiki) {
        tvTitle.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            marginStart = if (wiki.icon.isNotEmpty()) {
                TEXT_MARGIN_START_EXPANDED.dpToPixel(context)
            } else {
                0
            }
        }

        // Portrait is checked before the icon: portrait gives 15, landscape with an icon 25,
        // landscape without one 20. This reads the current orientation, unlike the stored
        // loadedPortrait.
        val marginTop = when {
            context.isPortrait -> MARGIN_TOP_PORTRAIT
            wiki.icon.isNotEmpty() -> MARGIN_TOP_EXPANDED
            else -> MARGIN_TOP
        }
        clNotice.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = marginTop
        }
    }

    override fun isPortrait(): Boolean =
        loadedPortrait

    /**
     * Set proper text direction
     */
    open fun setLayoutDirection() {
        // Only the title's text direction follows the translation; the layout direction of the
        // view itself is not changed.
        if (translation.isRTL) {
            tvTitle.textDirection = View.TEXT_DIRECTION_RTL
        } else {
            tvTitle.textDirection = View.TEXT_DIRECTION_LTR
        }
    }
}
