/*
 * Shows one product offer as an interaction: configure() fills in the name, description, price
 * after any discount, an SMS note and a countdown, then applies the remote design and loads the
 * product image with Picasso. The buy button goes to actionBuy(), which picks one of three paths:
 * on TV, an SMS request with the saved phone or a hand-off to the personal area; elsewhere, a
 * browser. The flags completed, buying and waiting are shared by the buy flow, the error screen
 * and the timer, and decide whether the timer's end closes the view. Each close goes through
 * close(), which stops the timer and notifies the listener unless setIsClosing() was called first.
 * The layout must already be inflated, by loadLayout() or by a custom subclass, before configure()
 * runs, because most lookups use non-null findViewById.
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
import androidx.lifecycle.LifecycleOwner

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

open class ITGProductView: LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * Receives buy, personal-area, SMS and close requests; every call is null-safe, so with no
     * listener these actions change only the local UI.
     */
    internal var listener: ProductViewListener? = null
    /**
     * Read only by the close button, which passes its inverse as fromButton.
     */
    internal var didBuy = false
    /**
     * Together with completed, this stops the timer's onFinish from closing the view.
     */
    internal var buying = false
    /**
     * Set when the browser purchase starts or the error screen is shown.
     */
    internal var completed = false
    /**
     * Set by setIsClosing(); once true, close() still cancels the timer but no longer notifies the
     * listener.
     */
    internal var isClosing = false

    /**
     * Seconds left on the countdown; configure() overwrites it, onTick lowers it by one, and
     * displayTime() renders it.
     */
    internal var time = 30
    internal var countDownTimer: CountDownTimer? = null
    internal var product: Product? = null
    /**
     * Stays true unless the (context, false) constructor inflated the bundled layout.
     */
    internal var isCustom = true
    override var translation = Translation(context)
    /**
     * Picasso holds Targets only weakly, so this field keeps the callback reachable until the
     * image arrives.
     */
    private var imageTarget: Target? = null
    /**
     * True while an SMS buy request is outstanding; actionBuy() ignores presses until
     * didSendSMS(true) clears it.
     */
    internal var waiting = false
    internal var hasSavedPhone = false
    private var phone: String? = null
    private var backgroundTarget: Target? = null
    /**
     * True only off TV when the design supplies both a portrait and a landscape mobile background.
     */
    private var orientatedBackground = false
    /**
     * Orientation captured at construction; isPortrait() returns this value, not the current
     * orientation.
     */
    private var loadedPortrait = false

    override var promotionView: PromotionView? = null

    constructor(context: Context?) : super(context) {
        // Uses this.context because the constructor's context parameter is nullable.
        loadedPortrait = this.context.isPortrait()
    }

    constructor(context: Context?, custom: Boolean) : super(context) {
        loadedPortrait = this.context.isPortrait()
        // With custom false, the bundled layout is inflated at once and isCustom records that.
        if (!custom) {
            loadLayout()
            isCustom = false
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

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        loadedPortrait = this.context.isPortrait()
        initAttrs(attrs)
    }

    /**
     * Callbacks through which the view hands purchases, the personal area and closing to its host.
     */
    open interface ProductViewListener {
        fun openPersonalArea(product: Product)

        fun onBuyBtnClicked(product: Product)

        fun didRequestBuySMS(productID: String, countryCode: String, phone: String)

        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    /**
     * Measured height of the activity container, so it is 0 until the view has been laid out.
     */
    override val slipViewHeight: Int get() {
        return findViewById<LinearLayout>(R.id.activityContainer).height
    }

    internal fun loadLayout() {
        // Wraps the context in the compat theme so the inflated layout's attributes resolve
        // whatever the host theme is.
        val c = ContextThemeWrapper(context, R.style.ThemeCompat)
        LayoutInflater.from(c).inflate(R.layout.view_product, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Must run after the layout exists; it wires the buttons, fills in the content, then starts
     * the timer, so time has to be assigned before startTimer().
     */
    internal fun configure(
        product: Product,
        phone: String?,
        time: Int,
        pointsInfo: ITGPointsInfo,
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?,
        requestFocus: Boolean) {
        // Default texts and direction are set first, so product-specific texts such as
        // actionBtnText can replace them below.
        updateTranslations()
        setLayoutDirection()

        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            close(!didBuy)
        }
        findViewById<Button>(R.id.buyButton).setOnClickListener {
            actionBuy()
        }
        tag = System.currentTimeMillis()

        this.time = time
        this.product = product
        this.phone = phone
        // Discount is a percentage; exactly 0.0 means no discount.
        val hasDiscount = product.discount != 0.0

        findViewById<TextView>(R.id.tvName).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description

        if (!product.actionBtnText.isNullOrBlank()) {
            findViewById<Button>(R.id.buyButton).text = product.actionBtnText
        }

        val price = product.price
        // Only these zero spellings hide the price and both separators; for example "0.000" is not
        // in the list and is still shown and formatted.
        if (price.isNullOrBlank() || price == "0" || price == "0.00" || price == "0.0") {
            findViewById<TextView>(R.id.tvPrice).text = null
            findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
            findViewById<FrameLayout>(R.id.flDeliminator)?.visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.flDeliminatorEnd).visibility = View.INVISIBLE
        } else {
            // A missing or non-ISO 4217 currency code, or price text that does not parse as a
            // number, shows the raw text unformatted.
            val currency = runCatching { Currency.getInstance(product.currency) }.getOrNull()
            val value = price?.toDoubleOrNull()
            if (currency != null && value != null) {
                var finalVal = value
                if (hasDiscount) {
                    // Example: price "20" with discount 25 gives 20 × 0.75 = 15.0, which a US
                    // English default locale formats with USD as "$15" because
                    // minimumFractionDigits is 0.
                    finalVal = value * (1 - product.discount / 100.0)
                }
                // The default locale decides separators and symbol placement; setCurrency only
                // picks the currency symbol and code.
                val formatter = NumberFormat.getCurrencyInstance()
                formatter.maximumFractionDigits = 2
                formatter.minimumFractionDigits = 0
                formatter.setCurrency(currency)
                findViewById<TextView>(R.id.tvPrice).text = formatter.format(finalVal)
            } else {
                findViewById<TextView>(R.id.tvPrice).text = product.price
            }
        }

        if (hasDiscount) {
            // The percent is truncated, so a discount of 12.5 shows as "12%".
            findViewById<TextView>(R.id.tvDiscount)?.text = translation.translate(
                Translation.USER_AREA_DISCOUNT, mapOf(
                    TranslationKey.PERCENT to "${product.discount.toInt()}%"))
            findViewById<TextView>(R.id.tvDiscount)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvDiscount)?.visibility = View.GONE
        }

        if (!phone.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvSendSms)?.visibility = View.VISIBLE
            // Only the last three digits of the saved number are shown in the note.
            findViewById<TextView>(R.id.tvSendSms)?.text = translation.translate(
                Translation.USER_AREA_WILL_SEND,  mapOf(
                    TranslationKey.NUMBER to phone.takeLast(3)))

            // Enables the direct SMS path in actionBuy() on TV.
            this.hasSavedPhone = true
        } else {
            findViewById<TextView>(R.id.tvSendSms)?.visibility = View.GONE

            var cca = "+"
            if (Build.VERSION.SDK_INT >= 24) {
                val locales = resources.configuration.locales
                if (locales.size() > 0) {
                    val country = locales.get(0).country
                    if (country != null) {
                        CountryCodes.getCode(country)?.let {ct ->
                            cca += ct
                        }
                    }
                }
            }
        }

        // showIcon is true when the product has no image, letting the design logo take the product
        // image slot.
        applyDesign(designInfo, resourceBaseURL, product.image.isNullOrBlank(), font)
        this.getImage(product, resourceBaseURL)
        startTimer()
        updatePoints(pointsInfo)
        didLoadView()

        // Initial focus lands on the buy button, so remote or d-pad users can act without
        // navigating.
        if (requestFocus) {
            startFocus()
        }
    }

    fun actionBuy() {
        // TV builds cannot open a browser. The product is handed to the personal area and the view
        // closes without counting as a button close.
        // With a saved phone the SMS link is requested at once (the number is sent as saved);
        // otherwise the personal area asks for it.
        val phone = phone
        if (context.isTV() && hasSavedPhone && phone != null) {
            // Blocks repeat presses while an SMS request is pending.
            if (waiting) return
            waiting = true
            product?.id?.let { listener?.didRequestBuySMS(it, "", phone) }
        } else if (context.isTV()) {
            product?.let { listener?.openPersonalArea(it) }
            close(false)
        } else {
            // Without a parseable product URL the method returns here, leaving the timer visible
            // and nothing changed.
            val uri = product?.url?.asUri() ?: return
            // Marks the purchase as done so the timer's end does not close the view while the
            // browser is open.
            completed = true

            product?.let { listener?.onBuyBtnClicked(it) }

            val browserIntent = Intent(
                "android.intent.action.VIEW",
                uri)
            ContextCompat.startActivity(context, browserIntent, null)
        }

        // On every path that does not return early, the countdown display is replaced by the
        // points row; the timer itself keeps running.
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
    }

    /**
     * Success only clears waiting, allowing another request; failure shows the error screen and
     * leaves waiting set.
     */
    fun didSendSMS(success: Boolean) {
        if (success) {
            waiting = false
        } else {
            showError()
        }
    }

    /**
     * Clears any previous drawable first, so a failed load leaves the slot empty rather than
     * showing a stale image.
     */
    fun getImage(product: Product, resourceBaseURL: String) {
        if (!product.image.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.ivProduct)?.setImageDrawable(null)
            // The base's trailing slash is dropped before the image path is appended, e.g. "res/"
            // + "/p.png" gives "res/p.png".
            val url = resourceBaseURL.removeSuffix("/") + product.image
            imageTarget = object: Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                    // Failure is only logged; the image view stays empty.
                    android.util.Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}")
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    android.util.Log.d(this::class.simpleName, "Did load image")
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap != null) {
                            findViewById<ImageView>(R.id.ivProduct)?.setImageBitmap(bitmap)
                        }
                    }
                }
            }
            Picasso.get().load(url).into(imageTarget!!)
        }
    }

    private fun isValid(phone: String): Boolean {
        if (phone.length == 10 && !phone.startsWith("+")) {
            return true
        }

        val PHONE_PATTERN = "^\\+[0-9]{10,13}$"
        val VALIDATION_PHONE_PATTERN = Pattern.compile(PHONE_PATTERN)

        return VALIDATION_PHONE_PATTERN.matcher(phone).matches()
    }

    /**
     * Open so subclasses with other layouts can set their own texts; only menuButton is optional
     * here, the other views must exist.
     */
    open fun updateTranslations() {
        findViewById<Button>(R.id.buyButton)
            .text = translation.translate(Translation.PRODUCT_BUY)
        findViewById<TextView>(R.id.tvError)
            .text = translation.translate(Translation.ERROR_GENERIC)
        findViewById<Button>(R.id.userAreaButton)
            .text = translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton)
            .text = translation.translate(Translation.GENERAL_CLOSE)

        findViewById<Button>(R.id.menuButton)?.text = translation.translate(Translation.GENERAL_MENU)
        findViewById<TextView>(R.id.tvLevelLabel)
            .text = translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel)
            .text = translation.translate(Translation.GENERAL_POINTS)

        findViewById<TextView>(R.id.tvError)
            .text = translation.translate(Translation.ERROR_CONTENT)
    }

    open fun setLayoutDirection() {
        // In RTL the container gets the mirrored background and the focus links swap sides.
        if (translation.isRTL) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            // Pointing a button's outward focus link at itself stops d-pad navigation from leaving
            // the view on that side.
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

        // Default yellow gradients; applyDesign() runs later in configure() and replaces them when
        // the design sets a button color.
        var color = ContextCompat.getColor(context, R.color.buttonYellow)
        findViewById<Button>(R.id.buyButton).setGradient(color, true, Translation.isRTL, context)
        for (view in listOf<View>(findViewById<Button>(R.id.userAreaButton), findViewById<Button>(R.id.menuButton), findViewById<TextView>(R.id.closeButton))) {
            view.setGradient(color, false, Translation.isRTL, context)
        }
    }

    fun close(fromButton: Boolean) {
        // Cancelling first means a later onFinish cannot trigger a second close.
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing)  {
            listener?.closeInteractionPrepare(this, fromButton)
        }

    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    override fun getInitialFocusView(): View {
        return initialFocusView()
    }

    /**
     * Open so subclasses can choose which view gets focus first.
     */
    open fun initialFocusView(): View {
        return findViewById<Button>(R.id.buyButton)
    }

    private fun startTimer() {
        displayTime()
        // Runs time × 1000 ms with a tick every second; for example time 30 gives a 30000 ms
        // timer.
        countDownTimer = object: CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(p0: Long) {
                time--
                displayTime()
            }

            override fun onFinish() {
                // Forced to 0 because the tick count need not bring time down to exactly zero.
                time = 0
                displayTime()
                // No auto-close once a purchase has started, the error screen is shown, or buying
                // is set.
                if (!completed && !buying) {
                    close(false)
                }
            }
        }
        countDownTimer?.start()
    }

    internal fun displayTime() {
        // Example: time 75 gives minutes 1 and seconds 15, rendered through the two compound
        // strings; time 45 shows "45" with the plain seconds label.
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text = translation.translate((Translation.GENERAL_SECONDS))
        } else {
            findViewById<TextView>(R.id.timerText).text = translation.translate(
                Translation.GENERAL_MINUTES_COMP, mapOf(
                    TranslationKey.NUMBER to "${minutes}"))
            findViewById<TextView>(R.id.timerText2).text = translation.translate(
                Translation.GENERAL_SECONDS_COMP, mapOf(
                    TranslationKey.NUMBER to "${seconds}"))
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        // The analytics category is fixed; the name is null when no product is set.
        return AnalyticsInfo("Products", product?.name)
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // "#,##0.#" keeps one decimal at most and drops it when zero, so 12345.67 becomes
        // "12,345.7" and 10.0 becomes "10" with English locale symbols.
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)
        findViewById<TextView?>(R.id.tvCredits)?.text = creditVal
        findViewById<TextView?>(R.id.tvExPoints)?.text = exPointsVal
        findViewById<TextView?>(R.id.tvLevel)?.text = info.level.toString()
    }

    override fun getID(): String {
        // An empty id when the view has no product yet.
        return product?.id ?: ""
    }

    internal fun showError() {
        // Setting completed stops the timer's end from closing the view over the error message.
        completed = true
        findViewById<ImageView?>(R.id.ivProduct)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.errorIcon)?.visibility = View.VISIBLE
        // Focus moves to close because the buy container is about to be hidden.
        findViewById<TextView>(R.id.closeButton).requestFocus()
        findViewById<LinearLayout>(R.id.buyContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        didShowError()
    }

    private fun applyDesign(
        designInfo: DesignInfo?,
        resourceBaseURL: String,
        showIcon: Boolean,
        font: Font?) {
        // With no design, the layout's own colors, fonts and background remain.
        if (designInfo == null) {
            return
        }

        val items = listOf<TextView>(
            findViewById<TextView>(R.id.tvName),
            findViewById<TextView>(R.id.tvDescription),
            findViewById<TextView>(R.id.tvPrice),
            findViewById<Button>(R.id.buyButton),
            findViewById<TextView>(R.id.closeButton),
            findViewById<Button>(R.id.userAreaButton),
            findViewById<TextView>(R.id.timerText),
            findViewById<TextView>(R.id.timerText2),
            findViewById<TextView>(R.id.tvLevelLabel),
            findViewById<TextView>(R.id.tvCreditsLabel),
            findViewById<TextView>(R.id.tvLevel),
            findViewById<TextView>(R.id.tvCredits),
            findViewById<TextView>(R.id.itg_bottom_btn_center),
            findViewById<Button>(R.id.menuButton)
        )
        orientatedBackground = !context.isTV() && !designInfo.backgroundImageMobilePortrait.isNullOrBlank() && !designInfo.backgroundImageMobileLandscape.isNullOrBlank()
        var backgroundPath : String? = null
        // Off TV, portrait uses the portrait image when one is set; otherwise the landscape image
        // is used, falling back to the generic one. TV always uses the generic image.
        if (!context.isTV() && context.isPortrait() && !designInfo.backgroundImageMobilePortrait.isNullOrBlank()) {
            backgroundPath = designInfo.backgroundImageMobilePortrait
        } else if (!context.isTV()) {
            if (!designInfo.backgroundImageMobileLandscape.isNullOrBlank()) {
                backgroundPath = designInfo.backgroundImageMobileLandscape
            } else {
                backgroundPath = designInfo.backgroundImage
            }
        } else {
            backgroundPath = designInfo.backgroundImage
        }

        if (!backgroundPath.isNullOrBlank()) {
            // The drawable background is replaced with solid black while the image loads.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))

            val url = resourceBaseURL.removeSuffix("/") + backgroundPath
            backgroundTarget = object: Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap != null) {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                BitmapDrawable(resources, bitmap.flipIfNeeded())

                        }
                        // The Target is released after a successful load; on failure it stays
                        // referenced and the black fill remains.
                        backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(url).into(backgroundTarget!!)
        }

        // The logo only fills the product image slot when the product has no image of its own.
        if (showIcon && !designInfo.logoImage.isNullOrBlank() && findViewById<ImageView?>(R.id.ivProduct) != null) {
            val url = resourceBaseURL.removeSuffix("/") + designInfo.logoImage
            Picasso.get().load(url).into(findViewById<ImageView>(R.id.ivProduct))
        }

        if (!designInfo.character?.textColor.isNullOrBlank()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // would abort the rest of the design.
            val color = Color.parseColor(designInfo.character?.textColor)
            for (item in items) {
                item.setTextColor(color)
            }
            findViewById<TextView?>(R.id.tvSendSms)?.setTextColor(color)
            findViewById<TextView?>(R.id.tvDiscount)?.setTextColor(color)
        }

        // The design's font family and the given font are applied to the same views whose colors
        // were just set, using this view's lifecycle.
        RemoteFontManager.applyFont(items, this as LifecycleOwner, designInfo.character?.fontFamily, font, resourceBaseURL)

        // The design's button color replaces the default yellow gradients from
        // setLayoutDirection() and tints both price separators.
        if (!designInfo.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(designInfo.defaultButton?.backgroundColor)
            findViewById<FrameLayout?>(R.id.flDeliminator)?.backgroundTintList = ColorStateList.valueOf(color)
            findViewById<FrameLayout?>(R.id.flDeliminatorEnd)?.backgroundTintList = ColorStateList.valueOf(color)
            findViewById<Button>(R.id.buyButton).setGradient(color, true, Translation.isRTL, context)
            for (view in listOf<View>(findViewById<Button>(R.id.userAreaButton), findViewById<Button>(R.id.menuButton), findViewById<TextView>(R.id.closeButton))) {
                view.setGradient(color, false, Translation.isRTL, context)
            }
        }
    }

    /**
     * No-op hooks that subclasses can override; they run after configure() finishes and after the
     * error screen is shown.
     */
    open fun didLoadView() {}
    open fun didShowError() {}

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    override fun marginBottomForSidebar(): Int {
        // Uses ITGInteraction's default implementation unchanged.
        return super<ITGInteraction>.marginBottomForSidebar()
    }
}
