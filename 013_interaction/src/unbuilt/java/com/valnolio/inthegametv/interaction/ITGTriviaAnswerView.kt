/*
 * Renders one trivia answer as a button row with a title, an optional icon and a right or wrong
 * mark. configure is the entry point: it stores the design and base URL, paints the default
 * gradient, sets the title, applies design colors and fonts, marks the result if the user has
 * answered, and then loads the answer image. markDone compares the displayed title with the
 * correct and chosen answers, so the title must be set before it runs. setMark and the style
 * methods read the designInfo and resourceBaseURL that configure stored. The Boolean constructor
 * inflates the layout unless custom is true, and the other constructors leave inflation to a later
 * loadLayout call.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerDetail
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import kotlinx.android.synthetic.main.view_trivia_answer.view.*

@Suppress("unused")
open class ITGTriviaAnswerView : LifecycleAwareLinearLayout {

    // Kept after configure so setMark and the style methods can pick custom logos and text colors.
    private var designInfo: DesignInfo? = null
    private var resourceBaseURL: String = ""

    constructor(context: Context?) : super(context)

    // With custom true nothing is inflated, so the synthetic view lookups below find no views
    // until a layout with those ids is attached.
    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) loadLayout()
    }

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
        val inflater = LayoutInflater.from(context)
        // attachToRoot true makes the inflated views children of this layout, which is where the
        // synthetic tvTitle and answerButton references are looked up.
        inflater.inflate(R.layout.view_trivia_answer, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(
        answer: AnswerDetail,
        userAnswerInfo: TriviaAnswer?,
        resourceBaseURL: String,
        designInfo: DesignInfo?,
        font: Font?
    ) {
        this.designInfo = designInfo
        this.resourceBaseURL = resourceBaseURL

        // Paints the default yellow gradient first, so that applyDesign can then replace it with
        // the design's background color.
        setLayoutDirection()

        tvTitle?.text = answer.answer
        // Focus is set only on API 26 and above, and markDone may turn it off again for answered
        // questions.
        configFocusable(true)

        applyDesign(designInfo, resourceBaseURL, font)
        // Runs after tvTitle is set because markDone reads the displayed text to decide the
        // result.
        userAnswerInfo?.let {
            markDone(it)
        }
        setImage(answer.image, resourceBaseURL)

    }

    internal fun markDone(
        userAnswerInfo: TriviaAnswer
    ) {
        ll_button_layout.gravity =
            Gravity.START or Gravity.CENTER_VERTICAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerButton.isFocusable = false
        }
        // Example: correct "Paris", user chose "Rome". The "Paris" view gets a check and the
        // correct style, the "Rome" view gets a cross and the incorrect style, and any other view
        // gets a cross with its default style.
        val answer = tvTitle?.text ?: ""
        if (userAnswerInfo.correctAnswer.answer == answer) {
            setMark(true)
            setButtonStyleCorrect()
        } else {
            setMark(false)

            if (userAnswerInfo.answer == answer) {
                setButtonStyleIncorrect()
            }
        }
        // Shrink the answer button on portrait phones
        if (isPortrait(context)&&!isTV(context)) {
            answerButton.updateLayoutParams {
                height = dpToPixel(20, context)
            }
        }
    }

    private fun setMark(correct: Boolean) {
        // A non-blank custom logo path from the design replaces the bundled check or cross
        // drawable.
        val customImagePath = if (correct) designInfo?.rightAnswerLogo else designInfo?.wrongAnswerLogo
        if (customImagePath.isNullOrBlank()){
            val imageId = if (correct) R.drawable.checkmark else R.drawable.xmark
            val image = ContextCompat.getDrawable(context, imageId)
            ivCheckmark?.visibility = View.VISIBLE
            ivCheckmark?.setImageDrawable(image)
        } else if (ivCheckmark != null) {
            ivCheckmark.visibility = View.VISIBLE
            // Clears the previous drawable so an old mark isn't shown while Picasso loads the
            // remote image.
            ivCheckmark.setImageDrawable(null)
            // Dropping a trailing slash from the base avoids a double slash, e.g. "res/" plus
            // "/ok.png" gives "res/ok.png".
            val url = resourceBaseURL.removeSuffix("/") + customImagePath
            Picasso.get()
                    .load(url)
                    .into(ivCheckmark)
        }
    }

    fun setImage(
        urlString: String?,
        resourceBaseURL: String
    ) {
        // A null or empty path hides the icon instead of leaving an empty slot.
        if (urlString.isNullOrEmpty()) {
            ivIcon?.visibility = View.GONE
        } else {
            ivIcon?.let {
                val url = resourceBaseURL.removeSuffix("/") + urlString
                Picasso.get()
                        .load(url)
                        .into(it)
            } ?: run {
                ivIcon?.visibility = View.GONE
            }
        }
    }

    open fun setButtonStyleCorrect() {
        // Blank or missing colors fall back to the bundled resource. Color.parseColor throws
        // IllegalArgumentException for strings it cannot parse.
        val color = if (designInfo?.rightAnswerTextColor.isNullOrBlank()) {
            ContextCompat.getColor(context, R.color.correct)
        } else Color.parseColor(designInfo!!.rightAnswerTextColor)
        tvTitle.setTextColor(
                color
        )

        // Off TV the button background is removed, so only the colored text marks the answer,
        // while on TV the gradient stays.
        if (!isTV(context)){
            answerButton.background = null
        }

    }

    open fun setButtonStyleIncorrect() {
        val color = if (designInfo?.wrongAnswerTextColor.isNullOrBlank()) {
            ContextCompat.getColor(context, R.color.wrong)
        } else Color.parseColor(designInfo!!.wrongAnswerTextColor)
        tvTitle.setTextColor(
                color
        )

        if (!isTV(context)) {
            answerButton.background = null
        }

    }

    private fun configFocusable(focusable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerButton?.isFocusable = focusable
        }
    }

    open fun setLayoutDirection() {
        val color = context.resources.getColor(R.color.buttonYellow)
        // Passes the current translation's direction to setGradient with RTL handling turned on.
        answerButton?.setGradient(
                color,
                enableRtl = true,
                isRtl = Translation.isRTL(),
                context = context
        )

    }

    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        // Without design info, the default gradient, text color and font are left unchanged.
        if (info == null) return
        info.defaultButton?.let {
            val color = info.defaultButton.textColor?.let { it1 ->
                Color.parseColor(it1)
            }
            color?.let { tvTitle.setTextColor(it) }
        }

        info.defaultButton?.let {
            val color = info.defaultButton.backgroundColor?.let { it1 ->
                Color.parseColor(it1)
            }
            color?.let {
                answerButton.setGradient(
                        it,
                        enableRtl = true,
                        isRtl = Translation.isRTL(),
                        context = context
                )
            }
        }
        // The view itself serves as the lifecycle owner for the remote font request, and the
        // design's font family applies to both the title and the button.
        RemoteFontManager.applyFont(
            viewList = listOf(tvTitle, answerButton),
            lifecycleOwner  = this,
            fontName = info.character?.fontFamily,
            remoteFont = font,
            assetBaseUrl = resourceBaseURL
        )
    }
}
