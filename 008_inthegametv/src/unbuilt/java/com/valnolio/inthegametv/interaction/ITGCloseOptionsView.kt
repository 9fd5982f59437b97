/*
 * Shows a choice of how long to hide the service, reusing the poll layout with its poll-only parts
 * hidden. configure adds one answer view per CloseOption and wires each button to the listener. It
 * then applies optional DesignInfo styling and calls the didLoadView hook. Selections and close
 * requests go out through CloseOptionsListener, and close requests stop once setIsClosing has been
 * called. Subclasses can supply their own layout, answer views and initial focus.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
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
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Picasso.LoadedFrom
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.utils.LanguageUtils

open class ITGCloseOptionsView: LinearLayout, ITGInteraction {

    /**
     * When this is null, option clicks and close requests are ignored.
     */
    internal var listener: CloseOptionsListener? = null
    /**
     * Set to false only when the two-argument constructor inflates the built-in layout.
     */
    internal var isCustom = true
    /**
     * Once true, close no longer reaches the listener, so repeated close requests are dropped.
     */
    internal var isClosing = false
    internal var needsScroll = false
    /**
     * Every user-visible string is read through this context rather than the view's own.
     */
    internal lateinit var languageContext: Context
    /**
     * Kept in a field while the image loads, because Picasso holds targets only weakly and a local
     * target could be collected before the load finishes.
     */
    private var backgroundTarget: Target? = null

    constructor(context: Context?) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
    }

    /**
     * Only a non-custom view inflates view_poll here; a custom one must get its children some
     * other way before configure runs.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)

        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    /**
     * attachToRoot is true, so the layout's views become children of this view, and every
     * findViewById in configure depends on that.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_poll, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
        //not supported
    }

    /**
     * The layout must already hold every id used here. Each call appends another set of answers to
     * scrollContainer without removing earlier ones.
     */
    internal fun configure(imageBaseURL: String, designInfo: DesignInfo? = null) {
        // Stamps the view with the time of configuration in milliseconds.
        tag = System.currentTimeMillis()
        findViewById<TextView>(R.id.tvQuestion).text = languageContext.getString(R.string.close_options_title)

        findViewById<LinearLayout>(R.id.timerView).visibility = GONE
        findViewById<LinearLayout>(R.id.user_points).visibility = INVISIBLE
        findViewById<ConstraintLayout>(R.id.itg_bottom_buttons).visibility = INVISIBLE
        findViewById<LinearLayout>(R.id.container).visibility = GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = VISIBLE

        // Answers appear in CloseOption declaration order, and the when below covers each of the
        // four options.
        for (option in CloseOption.values()) {
            val answer = createAnswerView()
            val text = when(option) {
                CloseOption.NEXT -> languageContext.getString(R.string.close_options_next)
                CloseOption.DAY -> languageContext.getString(R.string.close_options_day)
                CloseOption.WEEK -> languageContext.getString(R.string.close_options_week)
                CloseOption.FOREVER -> languageContext.getString(R.string.close_options_forever)
            }
            answer.configure(
                    text = text,
                    imageBaseURL = imageBaseURL,
                    designInfo = designInfo
            )

            // The lambda captures this loop's option and reports this whole view, not the answer
            // view.
            answer.findViewById<Button>(R.id.answerButton).setOnClickListener {
                listener?.didSelectCloseOption(option, this)
            }

            findViewById<LinearLayout>(R.id.scrollContainer).addView(answer as View?)
        }

        applyDesign(designInfo, imageBaseURL)

        // Runs last, so overrides see the answers and design already in place.
        didLoadView()
    }

    /**
     * Override to provide a different answer view; whatever is returned must also be an
     * ITGPollAnswerView so answerViews can find it.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        return ITGPollAnswerView(context, false)
    }

    open fun updateTranslations() {
    }

    /**
     * Passes fromButton through unchanged so the listener can tell a button press from other close
     * paths.
     */
    fun close(fromButton: Boolean) {
        if (!isClosing) {
            listener?.closeInteraction(this, fromButton)
        }
    }

    fun startFocus() {
        initialFocusView.requestFocus()
    }

    internal val initialFocusView: View get() = initialFocusView()

    /**
     * Focus goes to the first answer, or to the close button when there are no answers.
     */
    open fun initialFocusView(): View = answerViews.firstOrNull() ?: findViewById<TextView>(R.id.closeButton)

    /**
     * Rebuilt on each access by filtering scrollContainer's children, so it reflects the current
     * state.
     */
    val answerViews: List<ITGPollAnswerView> get() = findViewById<LinearLayout>(R.id.scrollContainer).children
        .filterIsInstance<ITGPollAnswerView>().toList()

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return null
    }

    override fun updatePoints(info: ITGPointsInfo) {
    }

    override fun getID(): String = "CLOSE_OPTIONS"

    /**
     * A null design leaves the layout's default look.
     */
    private fun applyDesign(info: DesignInfo?, imageBaseURL: String) {
        info ?: run {
            return
        }

        if (info.backgroundImage.isNullOrBlank().not()) {
            // Shows plain black until the bitmap arrives.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))

            // Any trailing slash on the base is dropped, so "base/" plus "/bg.png" gives
            // "base/bg.png"; a path without a leading slash is joined with no separator.
            val url = imageBaseURL.removeSuffix("/") + info.backgroundImage
            backgroundTarget = object: Target {
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {

                }
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
                override fun onBitmapLoaded(bitmap: Bitmap?, from: LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        bitmap?.let { safeBitmap ->
                            findViewById<LinearLayout>(R.id.activityContainer).background = BitmapDrawable(resources, safeBitmap)
                        }
                        backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(url).into(backgroundTarget!!)
        }

        if (info.backgroundLogo.isNullOrBlank().not()) {
            val url = imageBaseURL.removeSuffix("/") + info.backgroundLogo
            // Clears the logo first so the old logo is not shown while the new one loads.
            findViewById<ImageView>(R.id.logo_itg).setImageDrawable(null)
            Picasso.get().load(url).into(findViewById<ImageView>(R.id.logo_itg))
        }

        if (info.textColor.isNullOrBlank().not()) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot read.
            val color = Color.parseColor(info.textColor!!)
            findViewById<TextView>(R.id.tvQuestion).setTextColor(color)
        }

        if (info.fontFamily.isNullOrBlank().not()) {
            //TODO: change font
        }

        // A single tinted focusDrawable is shared by both buttons' state lists.
        if (info.backgroundButton.isNullOrBlank().not()) {
            val color = Color.parseColor(info.backgroundButton!!)

            val focusDrawable = resources.getDrawable(R.drawable.focus_gradient, null)
            focusDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            listOf<View>(
                    findViewById<Button>(R.id.userAreaButton),
                    findViewById<TextView>(R.id.closeButton)
            ).forEach {
                val drawable = StateListDrawable()
                drawable.addState(intArrayOf(android.R.attr.state_focused), focusDrawable)
                // State sets are matched in order, and an empty set matches every state, so this
                // transparent fallback must come after the focused entry.
                drawable.addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))

                it.background = drawable
            }
        }
    }

    /**
     * Implemented by whatever hosts this view. It receives the chosen option and close requests.
     */
    interface CloseOptionsListener {
        fun didSelectCloseOption(option: CloseOption, view: ViewGroup)
        fun closeInteraction(view: ViewGroup, fromButton: Boolean)
    }

    /**
     * Hook for subclasses, called at the end of configure.
     */
    open fun didLoadView() {
        //do nothing
    }
}
