/*
 * Shows one trivia answer as a button and, once an answer result is known, marks it with a
 * background and a leading icon: green with a check for the correct answer, yellow for the user's
 * wrong pick, and a cross on every answer that is not correct. configure sets the button text
 * first, and markDone compares against that text, so configure must run before markDone.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_trivia_answer.view.*
import com.valnolio.inthegametv.network.TriviaAnswer

class TriviaAnswerView : LinearLayout {

  constructor(context: Context?) : super(context) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia_answer, this, true)
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia_answer, this, true)
    initAttrs(attrs)
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia_answer, this, true)
    initAttrs(attrs)
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(
    context: Context?,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia_answer, this, true)
    initAttrs(attrs)
  }

  private fun initAttrs(attrs: AttributeSet?) {
  }

  /**
   * A null userAnswerInfo leaves the button unmarked, while a stored earlier answer marks it at
   * once.
   */
  fun configure(answer: String, userAnswerInfo: TriviaAnswer?) {
    answerButton.text = answer
    configFocusable(true)
    userAnswerInfo?.let {
      markDone(userAnswerInfo)
    }
  }

  fun markDone(userAnswerInfo: TriviaAnswer) {
    val answer = answerButton.text
    // Matching is by text equality with the button label; e.g. with labels A, B, C, correct answer
    // B and user answer C, B turns green with a check, C turns yellow with a cross, and A only
    // gets a cross.
    if (userAnswerInfo.correctAnswer.answer == answer) {
      answerButton.setBackgroundResource(R.drawable.button_answer_selector_green)

      val vector = context.getResources().getDrawable(R.drawable.check_vector, null)
      answerButton.setCompoundDrawablesWithIntrinsicBounds(
        vector, null, null, null)

    } else {
      if (userAnswerInfo.answer == answer) {
        answerButton.setBackgroundResource(com.valnolio.inthegametv.R.drawable.button_answer_selector_yellow)
      }
      val vector = context.getResources().getDrawable(R.drawable.close_vector, null)
      answerButton.setCompoundDrawablesWithIntrinsicBounds(
        vector, null, null, null)

    }

  }

  private fun configFocusable(isFocusable: Boolean) {
    // Focusability is set only on API 26 and up; below that the button keeps whatever focusability
    // it already had.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      answerButton.isFocusable = isFocusable
    }
  }
}
