/*
 * Shows a wiki entry as a timed overlay panel with the user's points, a logo and an optional
 * remote design. configure() drives the setup: it wires the close button, applies translations and
 * layout direction, fills the content and design, loads the logo, starts a per-second countdown,
 * shows the points and decides whether the scroller can take focus. The countdown and the close
 * button both end in close(), which cancels the timer and asks the listener to close this view
 * unless setIsClosing() has already been called. The layout holding the looked-up ids must be
 * inflated before configure() runs, either by loadLayout() or by a subclass.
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

/**
 * Most views are looked up by id on each use, so ids looked up without a safe call must exist in
 * whatever layout is inflated.
 */
open class ITGWikiView : LifecycleAwareLinearLayout, ITGInteraction {
    override var promotionView: PromotionView? = null

    /**
     * Both callers in this class pass false for fromButton: the close button and the timer's
     * onFinish.
     */
    interface WikiListener {
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    internal var listener: WikiListener? = null
    /**
     * Set only through setIsClosing(). Once it is true, close() still cancels the timer but no
     * longer notifies the listener.
     */
    private var isClosing = false
    /**
     * Remaining seconds. configure() replaces the default, and each timer tick lowers it by one.
     */
    internal var time = 30
    private var countDownTimer: CountDownTimer? = null
    private var wiki: Wiki? = null
    /**
     * Reads the measured height, so it is 0 until the container has been laid out.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    internal var custom = false
    override var translation: Translation = Translation(context)
    /**
     * Held in a field so the Picasso target stays referenced until its bitmap arrives.
     * onBitmapLoaded clears it.
     */
    private var backgroundTarget: Target? = null
    /**
     * True only off TV and only when both the portrait and landscape mobile images are set.
     */
    private var orientatedBackground = false
    /**
     * Captured once at construction, so isPortrait() reports the orientation at creation time, not
     * the current one.
     */
    private var loadedPortrait = context.isPortrait

    constructor(context: Context?) : super(context)

    /**
     * Passing true skips inflation, so the caller must supply a layout with the expected ids
     * before configure().
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) {
            loadLayout()
        }
    }

    /**
     * The attribute-based constructors do not inflate view_wiki.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_wiki, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * The order matters. setLayoutDirection() applies its yellow gradients before applyDesign()
     * can override them. time is stored before startTimer() reads it.
     */
    internal fun configure(
        wiki: Wiki,
        time: Int,
        pointsInfo: ITGPointsInfo,
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?
    ) {
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            close(false)
        }
        updateTranslations()
        setLayoutDirection()
        // The tag holds the creation time in milliseconds.
        setTag(System.currentTimeMillis())
        this.time = time
        this.wiki = wiki
        // Markup is stripped, so the content shows as plain text.
        findViewById<TextView>(R.id.tvContent).text = HtmlUtils.stripHtml(wiki.content)

        applyDesign(designInfo, resourceBaseURL, font)
        setupLogo(designInfo, wiki, resourceBaseURL)

        startTimer()
        updatePoints(pointsInfo)

        // Called after the content is set so the scrollability check sees the final text.
        initScroller()
        didLoadView()
    }

    /**
     * The timer is cancelled first so onFinish cannot trigger a second close. Repeated calls
     * before setIsClosing() notify the listener each time.
     */
    internal fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteractionPrepare(this as ViewGroup, fromButton)
        }
    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    open fun initialFocusView(): View = findViewById<TextView>(R.id.closeButton)

    override fun getInitialFocusView(): View =
        initialFocusView()

    /**
     * Example: time 90 creates a 90000 ms timer with 1000 ms ticks. time is decremented per tick
     * rather than derived from millisUntilFinished. onFinish forces it to 0 before the last
     * display and the close.
     */
    private fun startTimer() {
        displayTime()
        countDownTimer = object : CountDownTimer(
            this@ITGWikiView.time.toLong() * 1000,
            1000
        ) {
            override fun onTick(millisUntilFinished: Long) {
                this@ITGWikiView.time -= 1
                displayTime()
            }

            override fun onFinish() {
                this@ITGWikiView.time = 0
                displayTime()
                close(false)
            }
        }
        countDownTimer?.start()
    }

    /**
     * Example: time 75 gives minutes 1 and seconds 15. timerText is filled from
     * GENERAL_MINUTES_COMP with NUMBER "1", and timerText2 from GENERAL_SECONDS_COMP with "15".
     * time 45 shows "45" with the plain GENERAL_SECONDS label.
     */
    internal fun displayTime() {
        val minutes = this@ITGWikiView.time / 60
        val seconds = this@ITGWikiView.time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text =
                translation.translate(Translation.GENERAL_SECONDS)
        } else {
            findViewById<TextView>(R.id.timerText).text =
                translation.translate(Translation.GENERAL_MINUTES_COMP, mapOf(TranslationKey.NUMBER to minutes.toString()))
            findViewById<TextView>(R.id.timerText2).text =
                translation.translate(Translation.GENERAL_SECONDS_COMP, mapOf(TranslationKey.NUMBER to seconds.toString()))
        }
    }

    override fun setIsClosing() {
        this@ITGWikiView.isClosing = true
    }

    /**
     * The name is null before configure() stores a wiki.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo = AnalyticsInfo("Wiki", this.wiki?.name)

    /**
     * The pattern groups thousands and keeps at most one fraction digit, using default-locale
     * symbols. With US symbols, 1234.56 becomes "1,234.6" and 1000 becomes "1,000". Safe calls
     * skip layouts without these views.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val decimalFormat = DecimalFormat("#,##0.#")
        val creditPoints = decimalFormat.format(info.creditPoints)
        val exPoints = decimalFormat.format(info.exPoints)
        findViewById<TextView>(R.id.tvCredits)?.setText(creditPoints)
        findViewById<TextView>(R.id.tvExPoints)?.setText(exPoints)
        findViewById<TextView>(R.id.tvLevel)?.setText(info.level.toString())
    }

    /**
     * Empty until configure() stores a wiki.
     */
    override fun getID(): String {
        return wiki?.id ?: ""
    }

    /**
     * Hook for subclasses, called as the last step of configure().
     */
    open fun didLoadView() {}

    /**
     * menuButton is optional and looked up with a safe call. The other labels must exist.
     */
    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvLevelLabel).text =
            translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text =
            translation.translate(Translation.GENERAL_POINTS)
        findViewById<Button>(R.id.userAreaButton).text =
            translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text =
            translation.translate(Translation.GENERAL_CLOSE)
        (findViewById<Button>(R.id.menuButton))?.text =
            translation.translate(Translation.GENERAL_MENU)
    }

    /**
     * The self-pointing focus ids stop D-pad movement toward the outer edge: right from the
     * scroller and left from close in RTL, mirrored in LTR. RTL also swaps in the inverted
     * container background.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            this.layoutDirection = View.LAYOUT_DIRECTION_RTL
            this.findViewById<LinearLayout>(R.id.mainContainer).layoutDirection =
                View.LAYOUT_DIRECTION_RTL
            this.findViewById<LinearLayout>(R.id.activityContainer).background =
                ContextCompat.getDrawable(context, R.drawable.inverted_background)
            this.findViewById<ScrollView>(R.id.scroller).nextFocusRightId = R.id.scroller
            this.findViewById<TextView>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
        } else {
            this.layoutDirection = View.LAYOUT_DIRECTION_LTR
            this.findViewById<LinearLayout>(R.id.mainContainer).layoutDirection =
                View.LAYOUT_DIRECTION_LTR
            this.findViewById<ScrollView>(R.id.scroller).nextFocusLeftId = R.id.scroller
            this.findViewById<TextView>(R.id.closeButton).nextFocusRightId = R.id.closeButton
        }

        // listOfNotNull drops a missing menuButton. The gradient direction comes from the static
        // Translation.isRTL(), not from the instance used above.
        this.apply {
            val yellow = ContextCompat.getColor(context, R.color.buttonYellow)
            listOfNotNull(
                this.findViewById<Button>(R.id.userAreaButton),
                this.findViewById<Button>(R.id.menuButton),
                this.findViewById<TextView>(R.id.closeButton)
            )
                .forEach {
                    it.setGradient(yellow, false, Translation.isRTL(), this.context)
                }
        }
    }

    /**
     * Does nothing when designInfo is null.
     */
    private fun applyDesign(
        designInfo: DesignInfo?,
        resourceBaseURL: String,
        font: Font?
    ) {
        designInfo ?: return
        // Views missing from the layout are dropped, so colors and fonts apply only to those
        // present.
        val allFocusedElements =
            listOfNotNull<TextView>(
                findViewById(R.id.closeButton),
                findViewById(R.id.userAreaButton),
                findViewById(R.id.tvContent),
                findViewById(R.id.timerText),
                findViewById(R.id.timerText2),
                findViewById(R.id.tvLevelLabel),
                findViewById(R.id.tvCreditsLabel),
                findViewById(R.id.tvLevel),
                findViewById(R.id.tvCredits),
                findViewById(R.id.tvExPoints),
                findViewById(R.id.menuButton)
            )

        val isTv = isTV(context)
        orientatedBackground =
            !isTv &&
                    !designInfo.backgroundImageMobilePortrait.isNullOrBlank() &&
                    !designInfo.backgroundImageMobileLandscape.isNullOrBlank()

        // Off TV in portrait with a portrait image, that image wins. Otherwise off TV, a landscape
        // image is used. On TV, or with neither mobile image, backgroundImage is used.
        val backgroundPath = when {
            !isTv && context.isPortrait && !designInfo.backgroundImageMobilePortrait.isNullOrBlank() -> designInfo.backgroundImageMobilePortrait
            !isTv && !designInfo.backgroundImageMobileLandscape.isNullOrBlank() -> designInfo.backgroundImageMobileLandscape
            else -> designInfo.backgroundImage
        }
        // The container is painted black while the image loads and stays black if loading fails.
        if (!backgroundPath.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(
                Color.parseColor(
                    "#000000"
                )
            )
            // Only a trailing slash is removed from the base, so the path must bring its own
            // leading slash.
            val backgroundUrl = resourceBaseURL.removeSuffix("/") + backgroundPath

            this@ITGWikiView.backgroundTarget = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {}

                // The bitmap is applied on the UI thread only when the context is an Activity.
                // Otherwise nothing is set and the target is not cleared.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (this@ITGWikiView.context as? Activity)?.runOnUiThread {
                        bitmap?.let {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                BitmapDrawable(
                                    this@ITGWikiView.resources, it.flipIfNeeded()
                                )
                        }
                        this@ITGWikiView.backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(backgroundUrl).into(this@ITGWikiView.backgroundTarget!!)
        }

        // APPLY character colored text
        val characterTextColor = designInfo.character?.textColor
        // Color.parseColor throws IllegalArgumentException on an unparseable string, and every
        // color from the design goes through it.
        if (!characterTextColor.isNullOrBlank()) {
            val textColor = Color.parseColor(characterTextColor)
            allFocusedElements.forEach { it.setTextColor(textColor) }
        }

        // APPLY default buttons colored text
        val defaultButtonTextColor = designInfo.defaultButton?.textColor
        // itg_bottom_btn_center is looked up without a safe call, so it must exist when this color
        // is set.
        if (!defaultButtonTextColor.isNullOrBlank()) {
            val textColor = Color.parseColor(defaultButtonTextColor)
            findViewById<TextView>(R.id.closeButton).setTextColor(textColor)
            findViewById<Button>(R.id.menuButton)?.setTextColor(textColor)
            findViewById<Button>(R.id.userAreaButton).setTextColor(textColor)
            findViewById<TextView>(R.id.itg_bottom_btn_center).setTextColor(textColor)
        }

        // Apply custom font
        RemoteFontManager.applyFont(
            allFocusedElements,
            this,
            designInfo.character?.fontFamily,
            font,
            resourceBaseURL,
            false
        )

        // APPLY default buttons background
        val defaultButtonsBackgroundColor = designInfo.defaultButton?.backgroundColor
        // Replaces the yellow gradient from setLayoutDirection() on the account and close buttons
        // only. menuButton keeps yellow.
        if (!defaultButtonsBackgroundColor.isNullOrBlank()) {
            listOf(
                this@ITGWikiView.findViewById<Button>(R.id.userAreaButton),
                this@ITGWikiView.findViewById<TextView>(R.id.closeButton)
            )
                .forEach {
                    it.setGradient(
                        Color.parseColor(defaultButtonsBackgroundColor),
                        false,
                        Translation.isRTL(),
                        this@ITGWikiView.context
                    )
                }
        }
    }

    /**
     * A non-empty wiki icon takes precedence. Otherwise the design's logo is used if it is
     * non-blank, and nothing is loaded if neither exists.
     */
    private fun setupLogo(
        designInfo: DesignInfo?,
        wiki: Wiki,
        imageBaseURL: String
    ) {
        if (wiki.icon.isNotEmpty()) {
            setupLogo(wiki.icon, imageBaseURL)
        } else designInfo?.run {
            logoImage?.takeIf { it.isNotBlank() }?.let { logoImage ->
                setupLogo(logoImage, imageBaseURL)
            }
        }
    }

    /**
     * The old drawable is cleared before loading so a previous logo does not linger. This does
     * nothing when the layout has no logo view.
     */
    private fun setupLogo(logoImage: String, imageBaseURL: String) {
        findViewById<ImageView>(R.id.logo_itg)?.run {
            this.setImageDrawable(null)
            val logoUrl = imageBaseURL.removeSuffix("/") + logoImage
            Picasso.get().load(logoUrl).into(this)
        }
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * The 100 ms delay lets the text be measured first. The scroller is focusable only if it is
     * visible and can still scroll down.
     */
    private fun initScroller() {
        this.postDelayed({
            val isFocusable = findViewById<ScrollView>(R.id.scroller).visibility == VISIBLE &&
                    findViewById<ScrollView>(R.id.scroller).canScrollVertically(1)

            findViewById<ScrollView>(R.id.scroller).isFocusable = isFocusable
        }, 100)
    }
}
