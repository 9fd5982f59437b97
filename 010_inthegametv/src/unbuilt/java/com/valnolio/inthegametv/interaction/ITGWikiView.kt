/*
 * A full-screen panel that shows a wiki entry's text with a countdown, the user's points and
 * server-driven styling. Its layout must be inflated first, either by the two-argument constructor
 * with custom false or by calling loadLayout, because configure and most helpers look views up by
 * id and assume they exist. configure fills the views, applies design and logo images through
 * Picasso, and starts a CountDownTimer. Each timer tick lowers time and redraws the timer text.
 * When the timer finishes, or the close button is clicked, close stops the timer and tells the
 * listener, unless setIsClosing was called earlier.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.HtmlUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import java.text.DecimalFormat

open class ITGWikiView : LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * The host implements this to start removing the panel; close passes its own fromButton
     * argument straight through.
     */
    interface WikiListener {
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    internal var listener: WikiListener? = null
    /**
     * Becomes true only through setIsClosing; after that, close still stops the timer but no
     * longer calls the listener.
     */
    private var isClosing = false
    /**
     * Remaining seconds. configure sets it, each timer tick lowers it by one, and displayTime
     * reads it.
     */
    internal var time = 30
    private var countDownTimer: CountDownTimer? = null
    private var wiki: Wiki? = null
    internal var custom = false

    override var translation: Translation = Translation(context)

    /**
     * Keeps the Picasso target referenced until the bitmap arrives, because Picasso holds targets
     * only weakly; onBitmapLoaded clears it.
     */
    private var backgroundTarget: Target? = null
    /**
     * True only off TV when both mobile portrait and mobile landscape backgrounds are given.
     */
    private var orientatedBackground = false
    /**
     * Orientation captured at construction time; isPortrait returns it, so a later rotation does
     * not change the reported value.
     */
    private var loadedPortrait = false
    override var promotionView: PromotionView? = null

    /**
     * Does not inflate view_wiki, so loadLayout must run before configure.
     */
    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait()
    }

    constructor(
        context: Context?,
        custom: Boolean
    ) : super(context) {
        loadedPortrait = this.context.isPortrait()
        // With custom true, inflating the content is left to the caller or a subclass.
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait()
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadedPortrait = this.context.isPortrait()
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait()
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        val mInflater = LayoutInflater.from(context)
        // attachToRoot is true, so the layout's views become direct children of this view.
        mInflater.inflate(R.layout.view_wiki, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(
        wiki: Wiki,
        time: Int,
        pointsInfo: ITGPointsInfo,
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?
    ) {
        // The click path calls close with false, the same value the timer uses.
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            close(false)
        }

        updateTranslations()
        // Runs before applyDesign, so design button colors replace the default yellow gradient set
        // here, and a design background replaces the RTL drawable.
        setLayoutDirection()
        tag = System.currentTimeMillis()//Stamp the view with a creation timestamp.
        // Must be set before startTimer, which sizes the CountDownTimer from this value.
        this.time = time
        this.wiki = wiki
        findViewById<TextView>(R.id.tvContent).text = HtmlUtils.stripHtml(wiki.content)
        applyDesign(designInfo, resourceBaseURL, font)
        setupLogo(designInfo, wiki, resourceBaseURL)
        startTimer()
        this.updatePoints(pointsInfo)
        initScroller()
        didLoadView()
    }

    internal fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }

    override val initialFocusView: View
        get() {
            return initialFocusView()
        }

    open fun initialFocusView(): View {
        return findViewById<TextView>(R.id.closeButton)
    }

    override fun startFocus() {
        initialFocusView.requestFocus() // ensure focus
    }

    private fun startTimer() {
        this.displayTime()
        // For time 30 the timer runs 30000 ms with a 1000 ms interval, and each tick lowers time
        // by one.
        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(milliseconds: Long) {
                this@ITGWikiView.time -= 1
                displayTime()
            }

            override fun onFinish() {
                // Forces zero on finish, because the tick count need not match the starting
                // seconds, then closes with fromButton false.
                this@ITGWikiView.time = 0
                this@ITGWikiView.displayTime()
                this@ITGWikiView.close(false)
            }
        }
        countDownTimer?.start()
    }

    /**
     * For 45 seconds, timerText shows "45" and timerText2 shows the seconds label. For 75 seconds,
     * minutes is 1 and seconds 15, and both texts come from the compound translations with NUMBER
     * filled in.
     */
    internal fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60

        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = "$seconds"
            findViewById<TextView>(R.id.timerText2).text =
                translation.translate(Translation.GENERAL_SECONDS)
        } else {
            findViewById<TextView>(R.id.timerText).text =
                translation.translate(
                    Translation.GENERAL_MINUTES_COMP,
                    mapOf(TranslationKey.NUMBER to minutes.toString())
                )
            findViewById<TextView>(R.id.timerText2).text =
                translation.translate(
                    Translation.GENERAL_SECONDS_COMP,
                    mapOf(TranslationKey.NUMBER to seconds.toString())
                )
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo {
        return AnalyticsInfo("Wiki", wiki?.name)
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // "#,##0.#" groups thousands and keeps at most one decimal: 1000 becomes "1,000" and
        // 1234.56 becomes "1,234.6".
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)
        // Safe calls let layouts without these views skip them.
        findViewById<TextView>(R.id.tvCredits)?.text = "$creditVal"
        findViewById<TextView>(R.id.tvExPoints)?.text = "$exPointsVal"
        findViewById<TextView>(R.id.tvLevel)?.text = "${info.level}"
    }

    override fun getID(): String {
        // Returns an empty string until configure has stored a wiki.
        return wiki?.id ?: ""
    }

    open fun didLoadView() {

    }

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvLevelLabel).text =
            translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text =
            translation.translate(Translation.GENERAL_POINTS)
        findViewById<Button>(R.id.userAreaButton).text =
            translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text =
            translation.translate(Translation.GENERAL_CLOSE)

        // The menu button may be absent from the layout, so only it is treated as optional.
        val menuButton = findViewById<Button>(R.id.menuButton) ?: null
        menuButton?.text = translation.translate(Translation.GENERAL_MENU)
    }

    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            setLayoutDirection(LAYOUT_DIRECTION_RTL)
            // In RTL the scroller's right neighbour and the close button's left neighbour point to
            // themselves, so D-pad presses in those directions keep focus where it is; the LTR
            // branch mirrors this.
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection =
                LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background =
                ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<ScrollView>(R.id.scroller).nextFocusRightId = R.id.scroller
            findViewById<TextView>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
        } else {
            setLayoutDirection(LAYOUT_DIRECTION_LTR)
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = LAYOUT_DIRECTION_LTR
            findViewById<ScrollView>(R.id.scroller).nextFocusLeftId = R.id.scroller
            findViewById<TextView>(R.id.closeButton).nextFocusRightId = R.id.closeButton
        }


        // Default yellow gradient for the buttons; applyDesign may replace it on the account and
        // close buttons.
        val buttonGradient = ContextCompat.getColor(context, R.color.buttonYellow)
        listOfNotNull(
            findViewById<Button>(R.id.userAreaButton),
            findViewById<Button>(R.id.menuButton),
            findViewById<TextView>(R.id.closeButton)
        ).forEach {
            it.setGradient(
                buttonGradient, false, Translation.isRTL(),
                context
            )
        }

    }

    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        // With no design info, the default look from setLayoutDirection stays.
        if (info == null) return

        // Font & Color
        val textViews = listOfNotNull(
            findViewById<TextView>(R.id.closeButton),
            findViewById<Button>(R.id.userAreaButton),
            findViewById<TextView>(R.id.tvContent),
            findViewById<TextView>(R.id.timerText),
            findViewById<TextView>(R.id.timerText2),
            findViewById<TextView>(R.id.tvLevelLabel),
            findViewById<TextView>(R.id.tvCreditsLabel),
            findViewById<TextView>(R.id.tvLevel),
            findViewById<TextView>(R.id.tvCredits),
            findViewById<TextView>(R.id.tvExPoints),
            findViewById<Button>(R.id.menuButton)
        )

        // Background
        val isTV = isTV(context)
        this.orientatedBackground = !isTV && info.backgroundImageMobilePortrait.isNullOrBlank().not() && info.backgroundImageMobileLandscape.isNullOrBlank().not()

        val isPortrait = context.isPortrait()
        // On TV only backgroundImage is used. On mobile in portrait the portrait image wins;
        // otherwise the landscape image is used even in portrait, and backgroundImage is the last
        // fallback.
        val backgroundImage = if (!isTV && isPortrait && info.backgroundImageMobilePortrait.isNullOrBlank().not()) {
            info.backgroundImageMobilePortrait
        } else if (!isTV && info.backgroundImageMobileLandscape.isNullOrBlank().not()) {
            info.backgroundImageMobileLandscape
        } else {
            info.backgroundImage
        }
        if (!backgroundImage.isNullOrBlank()) {
            // Clears the current drawable and shows black while the image loads.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))
            // Dropping a trailing slash from the base means a base ending in "/" and a path
            // starting with "/" join with a single slash.
            val url = "${resourceBaseURL.removeSuffix("/")}$backgroundImage"
            backgroundTarget = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        bitmap?.let {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                BitmapDrawable(resources, it.flipIfNeeded())
                        }
                        backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(url).into(backgroundTarget!!)
        }

        // Text color
        val textColor = info.character?.textColor
        if (!textColor.isNullOrBlank()) {
            // Color.parseColor throws IllegalArgumentException for an unparsable string, so a bad
            // design color stops the rest of applyDesign.
            val color = Color.parseColor(textColor)
            textViews.forEach { it.setTextColor(color) }
        }

        // Button specific
        info.defaultButton?.textColor?.let { textColorVal ->
            if (textColorVal.isNotBlank()) {
                val color = Color.parseColor(textColorVal)
                // Unlike the menu button, these three views are assumed to exist.
                findViewById<TextView>(R.id.closeButton).setTextColor(color)
                findViewById<Button>(R.id.menuButton)?.setTextColor(color)
                findViewById<Button>(R.id.userAreaButton).setTextColor(color)
                findViewById<TextView>(R.id.itg_bottom_btn_center).setTextColor(color)
            }
        }

        // Font
        RemoteFontManager.applyFont(
            textViews,
            this@ITGWikiView,
            info.character?.fontFamily,
            font,
            resourceBaseURL,
            false
        )

        // Button Background
        info.defaultButton?.backgroundColor?.let { color ->
            if (color.isNotBlank()) {
                val backColor = Color.parseColor(color)
                listOf(
                    findViewById<Button>(R.id.userAreaButton),
                    findViewById<TextView>(R.id.closeButton)
                ).forEach {
                    // Overrides the yellow gradient from setLayoutDirection on the account and
                    // close buttons; the menu button keeps it.
                    it.setGradient(
                        backColor,
                        false,
                        Translation.isRTL(),
                        context
                    )
                }
            }
        }
    }

    private fun setupLogo(info: DesignInfo?, wiki: Wiki, imageBaseURL: String) {
        // The wiki's own icon takes precedence; the design logo is the fallback, and with neither
        // the logo view is left untouched.
        if (wiki.icon.length > 0) {
            setupLogo(wiki.icon, imageBaseURL)
        } else if (info != null && !info.logoImage.isNullOrBlank()) {
            info.logoImage?.let { logoPath ->
                setupLogo(logoPath, imageBaseURL)
            }
        }
    }

    private fun setupLogo(logoImage: String?, imageBaseURL: String) {
        val imageView = findViewById<ImageView>(R.id.logo_itg)
        if (imageView != null) {

            // Clears the previous image so a stale logo is not shown while the new one loads.
            imageView.setImageDrawable(null)

            val url = "${imageBaseURL.removeSuffix("/")}$logoImage"
            Picasso.get().load(url).into(imageView)
        }
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    private fun initScroller() {
        // Waits 100 ms so the scroller has been laid out. It becomes focusable only when visible
        // and able to scroll down, so D-pad focus skips it when the text fits.
        postDelayed({
            val scroller = findViewById<ScrollView>(R.id.scroller)

            val isScrollable =
                scroller.visibility == View.VISIBLE && scroller.canScrollVertically(1)
            scroller.isFocusable = isScrollable
        }, 100)
    }

    /**
     * Reads the container's measured height, which is 0 before layout.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height
}
