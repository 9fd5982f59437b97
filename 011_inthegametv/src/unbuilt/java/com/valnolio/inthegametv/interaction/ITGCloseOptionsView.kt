/*
 * Shows a fixed set of "hide" choices as a horizontal row of answer buttons, reusing the poll
 * layout and hiding the poll's timer, points, bottom buttons and question container. configure
 * builds one ITGPollAnswerView for each value of CloseOption.closeValuesSlip(), wires each button
 * to the listener, and then applies the remote design (background, logo, text colour, font and
 * button colour). It also sets the focus direction at both ends of the row. The poll layout must
 * already be inflated, through the non-custom constructor or loadLayout, before configure runs,
 * because every step looks views up by id. close forwards to the listener until setIsClosing has
 * been called.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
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
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner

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

internal open class ITGCloseOptionsView : LifecycleAwareLinearLayout,
    ITGInteraction {
    /**
     * Receives option clicks and close requests; while null, clicking an option or calling close
     * has no effect.
     */
    internal var listener: CloseOptionsListener? = null

    /**
     * Captured once at construction, so isPortrait() reports the orientation this view was created
     * in, not the current one.
     */
    private var loadedPortrait = isPortrait(context)

    override var translation: Translation

    internal constructor(context: Context?) : super(context) {
        translation = Translation(this.context)
    }

    /**
     * With custom false the default poll layout is inflated here and isCustom is cleared; with
     * custom true inflation is left to the caller.
     */
    internal constructor(context: Context?, custom: Boolean) : super(context) {
        translation = Translation(this.context)
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    internal constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        translation = Translation(this.context)
        initAttrs(attrs)
    }

    internal constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        translation = Translation(this.context)
        initAttrs(attrs)
    }

    /**
     * attachToRoot is true, so the inflated layout's ids become children of this view and can be
     * found by the lookups in configure.
     */
    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_poll, this, true)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        translation = Translation(this.context)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {}

    internal fun configure(
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?
    ) {
        setLayoutDirection()
        tag = System.currentTimeMillis()
        findViewById<TextView>(R.id.tvQuestion).text = translation.translate(
            Translation.CLOSE_OPTIONS_TITLE
        )
        // Turns off the poll-only parts and shows the scroller that holds the option buttons.
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.user_points).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.itg_bottom_buttons).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE

        // create answer views
        for (option in CloseOption.closeValuesSlip()) {
            val answer = createAnswerView()

            // Any option not listed gets an empty label but still gets a button.
            val answerText = when (option) {
                CloseOption.EIGHT_HOURS -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_EIGHT_HOURS)
                CloseOption.WEEK -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_ONE_WEEK)
                CloseOption.FOREVER -> translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_FOREVER)
                CloseOption.NEXT -> translation.translate(Translation.CLOSE_OPTIONS_THIS_QUESTION)
                else -> ""
            }

            answer.configure(
                answerText,
                resourceBaseURL,
                designInfo,
                font
            )
            answer.findViewById<Button>(R.id.answerButton).setOnClickListener {
                // The lambda captures the option of its own iteration; this is the close-options
                // view, not the button.
                listener?.didSelectCloseOption(option, this)
            }
            // Views are appended in closeValuesSlip order, so answerViews.first() is the first
            // option and last() is the last.
            findViewById<LinearLayout>(R.id.scrollContainer).addView(answer)
        }

        // Design is applied after the answers exist; didLoadView is a subclass hook that runs once
        // everything is built.
        this.applyDesign(designInfo, resourceBaseURL, font)
        this.didLoadView()


        // In RTL the first answer sits at the right edge, so its right-focus target is set; the
        // last answer gets its left-focus target. LTR mirrors this. All answer buttons share the
        // answerButton id.
        if (translation.isRTL()) {
            this.answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.also { button ->
                button.nextFocusRightId = R.id.answerButton
            }

            this.answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.also { button ->
                button.nextFocusLeftId = R.id.answerButton
            }
        } else {
            this.answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.also { button ->
                button.nextFocusLeftId = R.id.answerButton
            }

            this.answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.also { button ->
                button.nextFocusRightId = R.id.answerButton
            }
        }

    }

    /**
     * Subclasses can override this to supply another answer view; the default is a non-custom view
     * with the DEFAULT design.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        return ITGPollAnswerView(context, false, DesignType.DEFAULT)
    }

    open fun updateTranslations() {
    }


    /**
     * RTL also swaps the activity container background for the inverted drawable. The LTR branch
     * does not restore it. In each branch the container's outward focus target is set to itself.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background =
                ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<LinearLayout>(R.id.container).nextFocusRightId = R.id.container
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.container).nextFocusLeftId = R.id.container
        }
    }

    /**
     * Once setIsClosing has run, later calls do nothing, so the listener is asked to prepare
     * closing only while isClosing is false.
     */
    fun close(fromButton: Boolean) {
        if (!isClosing) {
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
     * Falls back to the close button when no answer views exist, for example before configure.
     */
    open fun initialFocusView(): View {
        return this.answerViews.firstOrNull() ?: findViewById<TextView>(R.id.closeButton)
    }

    interface CloseOptionsListener {
        fun didSelectCloseOption(option: CloseOption, view: ViewGroup)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    /**
     * Rebuilt from scrollContainer's children on every read; children that are not
     * ITGPollAnswerView are skipped.
     */
    val answerViews: List<ITGPollAnswerView>
        get() = findViewById<LinearLayout>(R.id.scrollContainer).children.mapNotNull { it as? ITGPollAnswerView }
            .toList()

    /**
     * Only ever set to true by setIsClosing; nothing here resets it.
     */
    private var isClosing: Boolean = false

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * No analytics are reported for this interaction.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return null
    }

    override fun updatePoints(info: ITGPointsInfo) {}

    override val ID: String
        get() = "CLOSE_OPTIONS"

    private var isCustom = true

    override var promotionView: PromotionView? = null

    /**
     * Holds a strong reference to the background Target while it loads, because Picasso keeps
     * targets only weakly.
     */
    private var backgroundTarget: Target? = null

    private fun applyDesign(
        designInfo: DesignInfo?,
        resourceBaseURL: String,
        font: Font?
    ) {
        // A null design leaves the layout defaults untouched, and the font step below is skipped
        // as well.
        if (designInfo == null) {
            return
        }

        // The container turns black immediately and stays black until the bitmap arrives.
        if (!designInfo.backgroundImage.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer)
                .setBackgroundColor(
                    Color.parseColor("#000000")
                )

            // A trailing slash is trimmed from the base, so base "res/" and path "/bg.png" give
            // "res/bg.png".
            val imageURL = resourceBaseURL.removeSuffix("/") + designInfo.backgroundImage
            backgroundTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap != null) {
                            findViewById<LinearLayout>(R.id.activityContainer)
                                .background = bitmap.flipIfNeeded().toDrawable(resources)
                        }
                        // Releases the target once the load has been handled.
                        backgroundTarget = null
                    }
                }

                // On failure the black background stays and the target remains referenced.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }

            Picasso.get().load(imageURL).into(backgroundTarget!!)
        }
        // The logo is replaced only when the layout actually contains logo_itg; it is cleared
        // before the new load begins.
        if (!designInfo.logoImage.isNullOrBlank() && findViewById<ImageView>(R.id.logo_itg) != null) {
            val imageURL = resourceBaseURL.removeSuffix("/") + designInfo.logoImage
            findViewById<ImageView>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(imageURL).into(findViewById<ImageView>(R.id.logo_itg))
        }
        val character = designInfo.character

        // Blank colours are skipped; a non-blank value that parseColor cannot read throws
        // IllegalArgumentException.
        character?.textColor?.takeIf { it.isNotBlank() }?.also {
            val color = Color.parseColor(character.textColor)
            findViewById<TextView>(R.id.tvQuestion).setTextColor(color)
        }

        // Passes this view as a LifecycleOwner, so the class must implement it or the cast throws.
        // The font is applied even when character is null.
        RemoteFontManager.applyFont(
            findViewById<TextView>(R.id.tvQuestion),
            this as LifecycleOwner,
            character?.fontFamily,
            font,
            resourceBaseURL,
            isNoAnswers = false
        )

        // A non-blank default button colour is applied as a square, non-slip gradient to the user
        // area, menu and close buttons. Direction comes from the static Translation.isRTL() rather
        // than the instance.
        designInfo.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.also { startColor ->
            val color = Color.parseColor(designInfo.defaultButton!!.backgroundColor)
            val configuringViews = arrayOf<View>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            )

            // set background
            for (view in configuringViews) {
                view.setGradient(color, false, Translation.isRTL(), context, isRounded = false, isSlip = false)
            }
        }
    }

    open fun didLoadView() {}

    /**
     * Reads the laid-out height, which is 0 before the first layout pass.
     */
    override fun getSlipViewHeight(): Int {
        return findViewById<LinearLayout>(R.id.activityContainer).height
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }
}
