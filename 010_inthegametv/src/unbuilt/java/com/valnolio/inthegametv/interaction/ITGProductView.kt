/*
 * Shows a timed product offer as an interaction view: configure fills the name, description,
 * price, discount, phone note and points, applies the remote design and images, then starts a
 * countdown. The countdown closes the view through the listener unless a purchase or an error has
 * set completed or buying first. The buy button either opens the personal area on TV or opens the
 * product URL in a browser elsewhere, and it reports the action to the listener. Flags such as
 * completed, isClosing and the timer are shared state among the timer callbacks, close, actionBuy
 * and showError.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.utils.CountryCodes
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.asUri
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.regex.Pattern

/**
 * Views are looked up by id on each use instead of cached, so every id used here must exist in the
 * inflated layout, except lookups made with a safe call.
 */
class ITGProductView : LifecycleAwareLinearLayout, ITGInteraction {

    internal var listener: ProductViewListener? = null

    /**
     * Purchase and lifecycle flags; completed or buying stops the timer's finish from closing the
     * view, and isClosing stops close from notifying the listener twice.
     */
    internal var didBuy = false
    internal var buying = false
    internal var completed = false
    internal var isClosing = false

    /**
     * Seconds left on the countdown, replaced by configure and decremented once per timer tick.
     */
    internal var time: Int = 30
    internal var countDownTimer : CountDownTimer? = null

    internal var product: Product? = null
    internal var isCustom: Boolean = true

    /**
     * Picasso keeps weak references to targets, so the image and background targets are held in
     * fields to keep them alive until the load finishes.
     */
    override var translation = Translation(context)
    private var imageTarget: Target? = null
    internal var waiting: Boolean = false
    internal var hasSavedPhone: Boolean = false

    private var backgroundTarget : Target? = null
    private var orientatedBackground = false

    /**
     * Orientation captured once at construction; isPortrait keeps reporting it even after a
     * rotation.
     */
    private var loadedPortrait: Boolean
    override val isPortrait: Boolean
        get() {
            return loadedPortrait
        }

    override fun marginBottomForSidebar(): Int {
        return super<ITGInteraction>.marginBottomForSidebar()
    }

    /**
     * Before the first layout pass a view reports a height of 0, so this is only meaningful once
     * the view is laid out.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait
    }

    /**
     * Only this constructor with custom false inflates the default layout; with true, the caller
     * must supply views with the same ids before configure runs.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        loadedPortrait = this.context.isPortrait
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadedPortrait = this.context.isPortrait
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        loadedPortrait = this.context.isPortrait
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        val c = ContextThemeWrapper(context, R.style.ThemeCompat)
        LayoutInflater.from(c).inflate(R.layout.view_product, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Must run after the layout exists, since it looks up and fills its views straight away.
     * Translations run first and the design after them, so design colours and text override the
     * defaults, and the timer starts last so the first tick sees the new time.
     */
    internal fun configure(product: Product,
                           phone: String?,
                           time: Int,
                           pointsInfo: ITGPointsInfo,
                           resourceBaseURL: String,
                           designInfo: DesignInfo?,
                           font: Font?,
                           requestFocus: Boolean) {

        updateTranslations()
        setLayoutDirection()

        // From the close button, fromButton is true only if nothing was bought yet.
        findViewById<TextView>(R.id.closeButton).setOnClickListener { close(!this.didBuy) }
        findViewById<Button>(R.id.buyButton).setOnClickListener { actionBuy() }

        // Tagging with the creation time lets the owner tell instances apart.
        this.tag = System.currentTimeMillis()

        this.time = time
        this.product = product

        val hasDiscount = product.discount != 0.0

        findViewById<TextView>(R.id.tvName).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description
        if(!product.actionBtnText.isNullOrBlank()) {
            findViewById<Button>(R.id.buyButton).text = product.actionBtnText
        }

        // A blank price or a literal zero in these three spellings hides the price and its
        // separators instead of showing a zero price.
        if(product.price.isNullOrBlank() || product.price == "0" || product.price == "0.00" || product.price == "0.0") {
            findViewById<TextView>(R.id.tvPrice).text = null
            findViewById<TextView>(R.id.tvPrice).visibility = GONE
            findViewById<FrameLayout>(R.id.flDeliminator)?.visibility = INVISIBLE
            findViewById<FrameLayout>(R.id.flDeliminatorEnd).visibility = INVISIBLE
        } else {

            // A missing code or one that is not ISO 4217 gives no currency, so the raw text below
            // is shown.
            val currency = runCatching { Currency.getInstance(product.currency) }.getOrNull()
            // Example: price "20" with discount 25 gives 20 × 0.75 = 15.0. The currency formatter
            // with 0 to 2 fraction digits prints it in the device locale, e.g. "$15" for USD in a
            // US locale.
            var price = product.price?.toDoubleOrNull()
            if (currency != null && price != null) {
                if(hasDiscount)
                    price *= (1 - product.discount / 100.0)

                val format = (NumberFormat.getCurrencyInstance()).apply {
                    maximumFractionDigits = 2
                    minimumFractionDigits = 0
                    setCurrency(currency)
                }
                findViewById<TextView>(R.id.tvPrice).text = format.format(price)
            } else
                findViewById<TextView>(R.id.tvPrice).text = product.price
        }

        // The percentage is truncated, so a discount of 12.5 shows as "12%".
        if(hasDiscount) {
            findViewById<TextView>(R.id.tvDiscount)?.apply {
                text = translation.translate(Translation.USER_AREA_DISCOUNT, mapOf(TranslationKey.PERCENT to "${product.discount.toInt()}%"))
            }
            findViewById<TextView>(R.id.tvDiscount)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvDiscount)?.visibility = View.GONE
        }

        // With a saved phone, only its last three digits are shown, e.g. "5551234789" shows "789".
        if(!phone.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvSendSms)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSendSms)?.text = translation.translate(Translation.USER_AREA_WILL_SEND, mapOf(TranslationKey.NUMBER to phone.takeLast(3)))
            hasSavedPhone = true
        } else {
            findViewById<TextView>(R.id.tvSendSms)?.visibility = View.GONE
            var phoneCode = "+"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = context.resources.configuration.locales
                if (locales.size() > 0 && locales[0].country != null) {
                    CountryCodes.getCode(locales[0].country)?.let {
                        phoneCode += it
                    }
                }
            }
        }

        // The showIcon flag is true when the product has no image, so the design logo is used in
        // the product image slot only then.
        applyDesign(designInfo, resourceBaseURL, product.image?.isNullOrBlank() ?: true, font)
        getImage(product, resourceBaseURL)

        startTimer()
        updatePoints(pointsInfo)
        didLoadView()
        if(requestFocus) startFocus()
    }

    /**
     * On TV the personal area is opened and the view closes as not from the button. Elsewhere, a
     * missing or unparsable URL returns early, leaving the timer visible, and completed is set so
     * the countdown will not close the view while the browser is open.
     */
    fun actionBuy() {
       if (context.isTV) {
           product?.let { product ->
               listener?.openPersonalArea(product)
           }
           close(false)
       } else {
           val url = product?.url?.asUri() ?: return

           completed = true
           product?.let { product ->
               listener?.onBuyBtnClicked(product)
           }

           val browserIntent = Intent(Intent.ACTION_VIEW, url)
           ContextCompat.startActivity(context, browserIntent, null)
       }

        findViewById<LinearLayout>(R.id.timerView).visibility = GONE
        findViewById<LinearLayout>(R.id.user_points).visibility = VISIBLE
    }

    /**
     * A failed SMS switches the view to its error state; success only clears the waiting flag.
     */
    fun didSendSMS(success: Boolean) {
        if (success) {
            waiting = false
        } else {
            showError()
        }
    }

    /**
     * The image view is cleared first so a previous product's picture does not linger while
     * loading. Example: base "cdn/" and image "/p.png" join to "cdn/p.png".
     */
    fun getImage(product: Product, resourceBaseURL: String) {
        if (!product.image.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.ivProduct)?.setImageDrawable(null)

            val url = resourceBaseURL.removeSuffix("/") + product.image

            imageTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?)  {
                    // The bitmap is applied only when the context is an Activity and the image
                    // view still exists; otherwise it is dropped.
                    Log.d(this::class.simpleName, "Did load image")
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap != null && findViewById<ImageView>(R.id.ivProduct) != null) {
                            findViewById<ImageView>(R.id.ivProduct).setImageBitmap(bitmap)
                        }
                    }
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}")
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }


            Picasso.get().load(url).into(imageTarget!!)
        }
    }

    private fun isValid(phone: String): Boolean {
        return if (phone.length == 10 && !phone.startsWith("+")) {
            true
        } else {
            val pattern = "^\\+[0-9]{10,13}\$"
            val p = Pattern.compile(pattern)
            val m = p.matcher(phone)
            m.matches()
        }
    }

    /**
     * Button and label texts set here are defaults; configure later replaces the buy text with the
     * product's own action text when one is given.
     */
    open fun updateTranslations() {
        findViewById<Button>(R.id.buyButton).text = translation.translate(Translation.PRODUCT_BUY)
        findViewById<TextView>(R.id.tvError).text = translation.translate(Translation.ERROR_GENERIC)
        findViewById<Button>(R.id.userAreaButton).text = translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text = translation.translate(Translation.GENERAL_CLOSE)
        findViewById<Button>(R.id.menuButton)?.text = translation.translate(Translation.GENERAL_MENU)
        findViewById<TextView>(R.id.tvLevelLabel).text = translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text = translation.translate(Translation.GENERAL_POINTS)
        findViewById<TextView>(R.id.tvError).text = translation.translate(Translation.ERROR_CONTENT)
    }

    /**
     * For D-pad navigation, the outermost control points focus at itself on its outer side so
     * focus cannot leave the row. RTL mirrors the LTR wiring and swaps in a background drawn for
     * the other direction.
     */
    open fun setLayoutDirection() {
        if(translation.isRTL) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<TextView>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
            findViewById<Button>(R.id.buyButton).nextFocusRightId = R.id.buyButton
            findViewById<Button>(R.id.buyButton).nextFocusLeftId = R.id.userAreaButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<TextView>(R.id.closeButton).nextFocusRightId = R.id.closeButton
            findViewById<Button>(R.id.buyButton).nextFocusLeftId = R.id.buyButton
            findViewById<Button>(R.id.buyButton).nextFocusRightId = R.id.userAreaButton
        }

        // The default yellow gradient; applyDesign repaints these buttons when the design gives a
        // button colour.
        val color = ContextCompat.getColor(context, R.color.buttonYellow)

        findViewById<Button>(R.id.buyButton).setGradient(color, true, Translation.isRTL, context)

        arrayListOf<View>(
            findViewById<Button>(R.id.userAreaButton),
            findViewById<Button>(R.id.menuButton),
            findViewById<TextView>(R.id.closeButton)
        ).forEach {
            it.setGradient(color, false, Translation.isRTL, context)
        }
    }

    /**
     * The timer is cancelled before the isClosing check, so even a repeated call stops the
     * countdown, while the listener hears only the first close.
     */
    fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (isClosing) return
        listener?.closeInteractionPrepare(this, fromButton)
    }

    override fun startFocus() {
        initialFocusView.requestFocus()
    }

    override val initialFocusView: View
        get() = initialFocusView()

    open fun initialFocusView(): View {
        return findViewById<Button>(R.id.buyButton)
    }

    /**
     * Example: time 3 counts down through ticks to onFinish, which forces the display to 0 in case
     * a tick was skipped, then closes unless the user bought or is buying.
     */
    private fun startTimer() {
        displayTime()

        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime()
            }

            override fun onFinish() {
                time = 0
                displayTime()
                if (!completed && !buying)
                    close(false)
            }
        }
        countDownTimer?.start()
    }

    /**
     * Example: time 75 shows minute and second texts for 1 and 15; time 45 shows "45" with the
     * seconds label.
     */
    internal fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS)
        } else {
            findViewById<TextView>(R.id.timerText).text = translation.translate(Translation.GENERAL_MINUTES_COMP, mapOf(TranslationKey.NUMBER to minutes.toString()))
            findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS_COMP, mapOf(TranslationKey.NUMBER to seconds.toString()))
        }
    }

    /**
     * Sets the flag that makes later close calls stop after cancelling the timer.
     */
    override fun setIsClosing() {
        isClosing = true
    }

    override var promotionView: PromotionView? = null
    /**
     * Builds a new info object on each access, with the product name as null before configure.
     */
    override val analyticsInfo: AnalyticsInfo?
        get() = AnalyticsInfo("Products", product?.name)

    /**
     * The pattern groups thousands and keeps at most one decimal, e.g. 12345.67 becomes "12,345.7"
     * in a locale using commas.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val decimalFormat = DecimalFormat("#,##0.#")
        val credits = decimalFormat.format(info.creditPoints)
        val expoints = decimalFormat.format(info.exPoints)
        findViewById<TextView?>(R.id.tvCredits)?.text = credits
        findViewById<TextView?>(R.id.tvExPoints)?.text = expoints
        findViewById<TextView?>(R.id.tvLevel)?.text = info.level.toString()
    }

    /**
     * Returns an empty id until a product has been configured.
     */
    override fun getID(): String {
        return product?.id ?: ""
    }

    /**
     * Marking completed keeps the timer's finish from closing the error screen; focus moves to
     * close because the buy container is hidden.
     */
    internal fun showError() {
        completed = true
        findViewById<ImageView?>(R.id.ivProduct)?.visibility = GONE
        findViewById<ImageView?>(R.id.errorIcon)?.visibility = VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()
        findViewById<LinearLayout>(R.id.buyContainer).visibility = GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = VISIBLE
        didShowError()
    }

    /**
     * Does nothing without design info. Background choice: TV uses the general image; mobile
     * portrait uses the portrait image if set; otherwise mobile uses the landscape image, falling
     * back to the general one.
     */
    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, showIcon: Boolean, font: Font?) {
        info ?: return
        val textViews = listOf<TextView>(
            findViewById<TextView>(R.id.tvName),
            findViewById(R.id.tvDescription),
            findViewById(R.id.tvPrice),
            findViewById(R.id.buyButton),
            findViewById(R.id.closeButton),
            findViewById(R.id.userAreaButton),
            findViewById(R.id.timerText),
            findViewById(R.id.timerText2),
            findViewById(R.id.tvLevelLabel),
            findViewById(R.id.tvCreditsLabel),
            findViewById(R.id.tvLevel),
            findViewById(R.id.tvCredits),
            findViewById(R.id.itg_bottom_btn_center),
            findViewById(R.id.menuButton)
        )

        val isTV = context.isTV

        // True only off TV when both mobile orientation images exist.
        orientatedBackground = !isTV && !info.backgroundImageMobilePortrait.isNullOrBlank() && !info.backgroundImageMobileLandscape.isNullOrBlank()

        val isPortrait = context.isPortrait

        val backgroundPath = when {
            !isTV && isPortrait && !info.backgroundImageMobilePortrait.isNullOrBlank() -> {
                info.backgroundImageMobilePortrait
            }
            !isTV ->
                if(!info.backgroundImageMobileLandscape.isNullOrBlank())
                    info.backgroundImageMobileLandscape
                else
                    info.backgroundImage
            else -> {
                info.backgroundImage
            }
        }

        // A black background shows until the bitmap arrives; the target is cleared after use so
        // the loaded image is not held.
        if(!backgroundPath.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))
            val url = resourceBaseURL.removeSuffix("/") + backgroundPath

            backgroundTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        bitmap?.let { bitmapNonNull ->
                            findViewById<LinearLayout>(R.id.activityContainer).background = BitmapDrawable(resources, bitmapNonNull.flipIfNeeded())
                        }
                        backgroundTarget = null
                    }
                }
            }

            Picasso.get().load(url).into(backgroundTarget!!)
        }

        if (showIcon && !info.logoImage.isNullOrBlank() && findViewById<ImageView>(R.id.ivProduct) != null) {
            val url = resourceBaseURL.removeSuffix("/") + info.logoImage

            Picasso.get().load(url).into(findViewById<ImageView>(R.id.ivProduct))
        }

        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so the design
        // colours must be in a form it accepts.
        if(!info.character?.textColor.isNullOrBlank()) {
            val color = Color.parseColor(info.character?.textColor)
            textViews.forEach { it.setTextColor(color) }
            findViewById<TextView?>(R.id.tvSendSms)?.setTextColor(color)
            findViewById<TextView?>(R.id.tvDiscount)?.setTextColor(color)
        }

        // Fonts are applied to the same text views that got the design colour.
        RemoteFontManager.applyFont(textViews, this, info.character?.fontFamily, font, resourceBaseURL, false)

        // Repaints the separators and all buttons with the design colour, replacing the yellow set
        // by setLayoutDirection.
        if(!info.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(info.defaultButton!!.backgroundColor)
            findViewById<FrameLayout?>(R.id.flDeliminator)?.backgroundTintList = ColorStateList.valueOf(color)
            findViewById<FrameLayout?>(R.id.flDeliminatorEnd)?.backgroundTintList = ColorStateList.valueOf(color)

            findViewById<Button>(R.id.buyButton).setGradient(color, true, Translation.isRTL, context)
            arrayListOf<View>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            ).forEach {
                it.setGradient(color, false, Translation.isRTL, context)
            }
        }
    }

    /**
     * Empty hooks for subclasses: one runs after the error state is shown, the other at the end of
     * configure.
     */
    open fun didShowError() {

    }

    open fun didLoadView() {

    }

    /**
     * Callbacks to the owner of the view; closeInteractionPrepare receives the view itself and
     * whether the close came from the close button.
     */
    interface ProductViewListener {
        fun openPersonalArea(product: Product)
        fun onBuyBtnClicked(product: Product)
        fun didRequestBuySMS(productID: String, countryCode: String, phone: String)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }
}
