/*
 * Shows one trivia answer and, once the user's result is known, marks it as right or wrong.
 * configure is the entry point: it puts the answer text into tvTitle or answerButton, makes the
 * button focusable, calls markDone when a user answer exists, then loads the icon. markDone reads
 * the answer back from the view's own text, so configure must set that text first. Each helper
 * works with two layouts: one uses tvTitle and ivCheckmark, the other puts the text and mark on
 * answerButton itself.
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

open class ITGTriviaAnswerView : LinearLayout {


    constructor(context: Context?) : super(context)

    /**
     * With custom true nothing is inflated, so the caller must supply the child views; the other
     * constructors inflate nothing either.
     */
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
        LayoutInflater.from(context).inflate(R.layout.view_trivia_answer, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }


    /**
     * One of tvTitle or answerButton must exist, or the non-null findViewById lookup for the
     * button throws.
     */
    internal fun configure(answer: AnswerDetail, userAnswerInfo: TriviaAnswer?) {
        if (findViewById<TextView?>(R.id.tvTitle) != null) {
            findViewById<TextView>(R.id.tvTitle).text = answer.answer
        }
        else {
            findViewById<AppCompatButton>(R.id.answerButton).text = answer.answer
        }
        configFocusable(true)
        // Rows the user has not answered keep their default style and get no mark.
        userAnswerInfo?.let {
            markDone(it)
        }
        setImage(answer.image)
    }

    /**
     * Example: the correct answer is Paris and the user chose Rome. The Paris row turns green with
     * a check, the Rome row turns yellow with a cross, and every other row keeps its style but
     * gets a cross.
     */
    internal fun markDone(userAnswerInfo: TriviaAnswer) {
        var answer: CharSequence? = null
        if (findViewById<TextView?>(R.id.tvTitle) != null) {
            answer = findViewById<TextView?>(R.id.tvTitle)?.text
        }
        if (answer == null)
            answer = findViewById<AppCompatButton>(R.id.answerButton).text

        //if correct change to green and mark check
        //if not correct check if it says that answer only
        if (userAnswerInfo.correctAnswer.answer == answer){
            setButtonStyleCorrect()
            setMark(true)
        } else{
            if (userAnswerInfo.answer == answer){
                //if it isn't clicked this will not run
                setButtonStyleIncorrect()
            }
            setMark(false)
        }
    }

    /**
     * The mark goes into ivCheckmark when present, otherwise it becomes the button's left
     * drawable.
     */
    fun setMark(correct:Boolean){
        //if its correct show a check, otherwise a cross
       val id =  if (correct) R.drawable.check_vector else R.drawable.close_vector
        val resources = context.resources
        val image =resources.getDrawable(id,null)
        if (findViewById<ImageView?>(R.id.ivCheckmark) != null) {
            findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(image)
        }
        else {
            findViewById<AppCompatButton>(R.id.answerButton)
                .setCompoundDrawablesWithIntrinsicBounds(image,null,null,null)
        }
    }

    fun setImage(urlString: String?){
        // The path is appended to a fixed base address; a null or empty path hides ivIcon when it
        // exists.
        if (!urlString.isNullOrEmpty() && findViewById<ImageView?>(R.id.ivIcon) != null ) {
            Picasso.get().load("https://api-dev.sportsapp.example$urlString")
                .into(findViewById<ImageView?>(R.id.ivIcon))
        }
        else {
            findViewById<ImageView?>(R.id.ivIcon)?.visibility = View.GONE
        }
    }

    /**
     * Both style methods are open and require answerButton to exist.
     */
    open fun setButtonStyleCorrect(){
        findViewById<AppCompatButton>(R.id.answerButton)
            .setBackgroundResource(R.drawable.button_answer_selector_green)
    }
    open fun setButtonStyleIncorrect(){
        findViewById<AppCompatButton>(R.id.answerButton)
            .setBackgroundResource(R.drawable.button_answer_selector_yellow)
    }

    private fun configFocusable(focusable: Boolean) {
        // Below API 26 the button keeps its default focusability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<AppCompatButton>(R.id.answerButton).isFocusable = focusable
        }
    }
}
