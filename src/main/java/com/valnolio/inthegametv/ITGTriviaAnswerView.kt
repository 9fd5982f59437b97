/*
 * Shows one trivia answer option, using either a layout with a title TextView or one that has only
 * an answer button. configure writes the answer text, makes the button focusable, marks the result
 * when the user's answer info is given, and then loads the icon. markDone reads the text back from
 * whichever view received it, so configure must set the text before any marking happens.
 * Subclasses can restyle the answer button by overriding the two style methods.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.network.AnswerDetail

open class ITGTriviaAnswerView : LinearLayout {

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_trivia_answer, this, true)
    }

    constructor(context: Context?) : super(context) {}
    /**
     * When custom is true, no layout is inflated, so the view has no children until something else
     * adds them.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) {
            loadLayout()
        }
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }
    private fun initAttrs(attrs: AttributeSet?) {

    }

    internal fun configure(answer: AnswerDetail, userAnswerInfo: TriviaAnswer?) {
        // tvTitle takes priority; without it, the layout must contain answerButton to receive the
        // text.
        if (findViewById<TextView?>(R.id.tvTitle) != null) {
            findViewById<TextView>(R.id.tvTitle).text = answer.answer
        }
        else {
            findViewById<AppCompatButton>(R.id.answerButton).text = answer.answer
        }
        configFocusable(true)
        // A null userAnswerInfo leaves the option unmarked and unstyled; otherwise marking happens
        // before the image loads.
        userAnswerInfo?.let { markDone(it) }
        setImage(answer.image)
    }

    internal fun markDone(userAnswerInfo: TriviaAnswer) {
        // Example: the correct answer is "Paris". An option showing "Paris" gets a check mark and
        // green style. An option showing "Rome" that the user picked gets a cross and yellow
        // style. An option showing "Lyon" that was not picked gets only a cross.
        val titleText = findViewById<TextView?>(R.id.tvTitle)?.text ?:
                findViewById<AppCompatButton>(R.id.answerButton).text
        if (userAnswerInfo.correctAnswer.answer == titleText) {
            setMark(true)
            setButtonStyleCorrect()
        }
        else {
            setMark(false)
            if (userAnswerInfo.answer == titleText) {
                setButtonStyleIncorrect()
            }
        }
    }

    fun setMark(correct: Boolean) {
        val imageId = if (correct) R.drawable.check_vector else R.drawable.close_vector
        val image = context.resources.getDrawable(imageId, null)

        // The drawable is loaded first, but it is only shown if the layout has a checkmark view.
        if (findViewById<ImageView?>(R.id.ivCheckmark) != null) {
            findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(image)
        }
    }

    fun setImage(urlString: String?) {
        // An empty or null URL hides the icon; if there is no icon view, the safe call does
        // nothing.
        if (urlString.isNullOrEmpty() || findViewById<ImageView?>(R.id.ivIcon) == null) {
            findViewById<ImageView?>(R.id.ivIcon)?.visibility = View.GONE
            return
        }

        // The path is joined to the fixed host with no separator added, so it must supply its own
        // leading slash.
        val url = "https://media2.inthegame.io" + urlString!!
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.ivIcon))
    }

    open fun setButtonStyleCorrect() {
        findViewById<AppCompatButton>(R.id.answerButton).setBackgroundResource(R.drawable.button_answer_selector_green)
    }

    open fun setButtonStyleIncorrect() {
        findViewById<AppCompatButton>(R.id.answerButton).setBackgroundResource(R.drawable.button_answer_selector_yellow)
    }

    private fun configFocusable(focusable: Boolean) {
        // Focusability is only changed on API 26 and above; older devices keep the button's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<AppCompatButton>(R.id.answerButton).isFocusable = focusable
        }
    }
}
