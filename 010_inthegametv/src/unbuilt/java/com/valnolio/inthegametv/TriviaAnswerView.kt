/*
 * Shows one inflated answer button for a trivia question. configure sets its text and
 * focusability, and calls markDone only when the user has already answered. markDone styles the
 * button by comparing its text with the correct answer and with the user's chosen answer.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_trivia_answer.view.*

class TriviaAnswerView : LinearLayout {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_trivia_answer, this, true)
    }

    constructor(context: Context?) : super(context)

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

    private fun initAttrs(attrs: AttributeSet?) {}

    // A null userAnswerInfo means the question is still open, so the button keeps its plain look.
    fun configure(answer: String, userAnswerInfo: TriviaAnswer?) {
        answerButton.text = answer
        configFocusable(true)
        if (userAnswerInfo != null) {
            markDone(userAnswerInfo)
        }
    }

    // The correct-answer check comes first, so a correct pick by the user turns green with a check
    // icon. A wrong pick turns yellow with a close icon. Any other option keeps its background but
    // also gets the close icon.
    fun markDone(userAnswerInfo: TriviaAnswer) {
        if (userAnswerInfo.correctAnswer == answerButton.text) {
            answerButton.setBackgroundResource(R.drawable.button_answer_selector_green)
            answerButton.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(R.drawable.check_vector, null), null, null, null);

        } else if (userAnswerInfo.answer == answerButton.text) {
            answerButton.setBackgroundResource(R.drawable.button_answer_selector_yellow)
            answerButton.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(R.drawable.close_vector, null), null, null, null);
        } else {
            answerButton.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(R.drawable.close_vector, null), null, null, null);
        }
    }

    // Below Android O nothing is changed, so the button keeps the focusability it was inflated
    // with.
    private fun configFocusable(focusable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerButton.setFocusable(focusable)
        }
    }
}
