/*
 * A panel that shows a row of close options and reports which option the user picked. `configure`
 * hides the timer, points, bottom buttons and answer container of the poll layout, then fills the
 * horizontal scroller with one answer view per value of `CloseOption.closeValuesSlip`, each with a
 * translated label and a click handler. Only the constructor taking `custom = false` inflates that
 * layout, through `loadLayout`. `configure` must come after the inflation, because it looks up the
 * poll layout's child views by id. After the views are built, remote design settings are applied
 * and focus is fenced at both ends of the row. `close` forwards to the listener until
 * `setIsClosing` has been called.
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
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient

open class ITGCloseOptionsView : LifecycleAwareLinearLayout, ITGInteraction {

    private var isCustom = true
    private var isClosing = false
    /**
     * Orientation is captured once, at construction. `isPortrait` returns this saved value, not
     * the current orientation.
     */
    private var loadedPortrait = false
    override lateinit var translation: Translation
    /**
     * Kept in a field so the Picasso target has a strong reference until the bitmap arrives;
     * Picasso holds targets weakly. It is cleared after a successful load.
     */
    private var backgroundTarget: Target? = null
    override var promotionView: PromotionView? = null
    /**
     * This is the measured height of the activity container, so it is 0 until layout has run.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait()
        translation = Translation(this.context)
    }

    /**
     * This is the only constructor that inflates a layout. The others leave the view empty, so the
     * children must come from elsewhere before `configure` runs.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        loadedPortrait = this.context.isPortrait()
        translation = Translation(this.context)
        if (!custom) {
            loadLayout()
            // This is the only place that sets `isCustom` to false, marking that the built-in poll
            // layout was inflated.
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait()
        translation = Translation(this.context)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadedPortrait = this.context.isPortrait()
        translation = Translation(this.context)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait()
        translation = Translation(this.context)
        initAttrs(attrs)
    }


    /**
     * With `attachToRoot` true, the poll layout's views become direct children of this layout,
     * which is what the later `findViewById` calls expect.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_poll, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    interface CloseOptionsListener {
        fun didSelectCloseOption(option: CloseOption, view: ViewGroup)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    /**
     * The `ViewGroup` passed in each callback is this panel.
     */
    internal var listener: CloseOptionsListener? = null

    override fun getInitialFocusView(): View {
            return initialFocusView()
        }

    /**
     * Calling this twice adds a second set of answer views, because the scroll container is never
     * cleared first.
     */
    internal fun configure(
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?
    ) {
        setLayoutDirection()
        // Stamps the view's tag with the time of configuration in milliseconds.
        tag = System.currentTimeMillis()

        findViewById<TextView>(R.id.tvQuestion).text = translation.translate(Translation.CLOSE_OPTIONS_TITLE)
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE

        // `INVISIBLE` keeps the space reserved for the points area, while the views set to `GONE`
        // give their space up.
        findViewById<LinearLayout>(R.id.user_points).visibility = View.INVISIBLE

        findViewById<ConstraintLayout>(R.id.itg_bottom_buttons).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        CloseOption.closeValuesSlip().forEach { option ->
            val view = createAnswerView()
            val text = when (option) {
                CloseOption.NEXT -> translation.translate(Translation.CLOSE_OPTIONS_THIS_QUESTION)
                CloseOption.EIGHT_HOURS -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_EIGHT_HOURS)
                CloseOption.WEEK -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_ONE_WEEK)
                CloseOption.FOREVER -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_FOREVER)
                else -> ""
            }
            view.configure(text, resourceBaseURL, designInfo, font)
            view.findViewById<Button>(R.id.answerButton).setOnClickListener {
                listener?.didSelectCloseOption(option, this)
            }
            findViewById<LinearLayout>(R.id.scrollContainer).addView(view)
        }
        // The design is applied after the answer views exist, and the `didLoadView` hook runs
        // last, so subclasses see a fully built row.
        applyDesign(designInfo, resourceBaseURL, font)
        didLoadView()
        // Keep focus from leaving the row at either end
        if (translation.isRTL()) {
            // In RTL the first answer sits at the right end of the row, so the right move of the
            // first answer and the left move of the last answer point back to `answerButton`.
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
        } else {
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
        }
    }

    /**
     * Subclasses can override this to supply their own answer views. By default it is a poll
     * answer view built with `false` and `DesignType.DEFAULT`.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        val view = ITGPollAnswerView(context, false, DesignType.DEFAULT)
        return view
    }

    open fun updateTranslations() {
    }


    /**
     * For RTL, this also swaps the activity container's background for the inverted drawable and
     * pins the container's right focus to itself. For LTR, it pins the left focus instead.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<LinearLayout>(R.id.container).nextFocusRightId = R.id.container
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.container).nextFocusLeftId = R.id.container
        }
    }

    /**
     * Once `setIsClosing` has run, further calls do nothing, so the listener is asked to prepare
     * the close at most while the panel is not already closing.
     */
    fun close(fromButton: Boolean) {
        if (!isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    /**
     * Falls back to the close button when the row is empty, for example before `configure` has
     * run.
     */
    open fun initialFocusView(): View {
        return answerViews.firstOrNull()
            ?: findViewById<TextView>(R.id.closeButton)
    }

    /**
     * Rebuilt from the scroll container on every access, keeping only `ITGPollAnswerView` children
     * in their on-screen order.
     */
    val answerViews: List<ITGPollAnswerView>
        get() {
            return findViewById<LinearLayout>(R.id.scrollContainer).children.filterIsInstance<ITGPollAnswerView>().toList()
        }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? = null


    override fun updatePoints(info: ITGPointsInfo) {
    }

    override fun getID(): String = "CLOSE_OPTIONS"

    /**
     * A null `info` leaves the panel's default look unchanged.
     */
    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        info?.let {
            if (it.backgroundImage?.isNotBlank() == true) {
                // The old drawable is cleared and the container is painted black, which stays as
                // the background if the image never loads.
                findViewById<LinearLayout>(R.id.activityContainer).background = null
                findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))
                // A trailing slash is dropped from the base before the path is appended. For
                // example, base "res/" with image "/bg.png" gives "res/bg.png".
                val fullUrl = resourceBaseURL.removeSuffix("/") + it.backgroundImage
                backgroundTarget = object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        (context as? Activity)?.apply {
                            runOnUiThread {
                                bitmap?.apply {
                                    this@ITGCloseOptionsView.findViewById<LinearLayout>(R.id.activityContainer).background =
                                        BitmapDrawable(
                                            this@ITGCloseOptionsView.resources,
                                            bitmap.flipIfNeeded()
                                        )
                                }
                                backgroundTarget = null
                            }
                        }
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    }
                }
                Picasso.get().load(fullUrl).into(backgroundTarget!!)

            }

            // The logo is loaded only if the inflated layout contains `logo_itg`. The current
            // image is cleared first, so the old logo does not show while the new one loads.
            if (it.logoImage?.isNotBlank() == true && findViewById<ImageView>(R.id.logo_itg) != null) {
                val fullUrl = resourceBaseURL.removeSuffix("/") + it.logoImage
                findViewById<ImageView>(R.id.logo_itg)?.apply {
                    setImageDrawable(null)
                }
                Picasso.get().load(fullUrl).into(findViewById<ImageView>(R.id.logo_itg))
            }

            if (it.character?.textColor?.isNotBlank() == true) {
                findViewById<TextView>(R.id.tvQuestion).setTextColor(Color.parseColor(it.character?.textColor))
            }
            // This runs even when no character style is given, passing a null font family together
            // with the fallback `font`.
            RemoteFontManager.applyFont(findViewById<TextView>(R.id.tvQuestion), this, it.character?.fontFamily, font, resourceBaseURL, false)

            if (it.defaultButton?.backgroundColor?.isNotBlank() == true) {
                // The single default button color is turned into a gradient on the user-area, menu
                // and close buttons. Here the RTL flag comes from the static
                // `Translation.isRTL()`, not from the instance.
                val buttonBackgroundColor = Color.parseColor(it.defaultButton!!.backgroundColor)
                val combineButtons = arrayListOf(
                    findViewById<Button>(
                        R.id.userAreaButton),
                    findViewById<Button>(R.id.menuButton),
                    findViewById<TextView>(R.id.closeButton)
                )
                for (btn in combineButtons) {
                    btn.setGradient(buttonBackgroundColor, isTop = false, isRtl = Translation.isRTL(), context = context)
                }
            }

        }
    }

    open fun didLoadView() {

    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }
}
