/*
 * Presents one trivia question with its answers, a countdown and an optional promotion, and
 * reports the chosen answer and closing to a listener. configure builds one weighted
 * TriviaAnswerView per answer, then either starts the countdown or, when the trivia already holds
 * an answer, marks the view complete at once. A tap sends the choice through the listener and
 * shows a loading indicator; didGetAnswerResult later marks every answer view and shows the close
 * icon. The flags didAnswer, completed and isClosing decide whether taps count, whether the
 * timeout closes the view and whether closing reaches the listener.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.app.Activity
import androidx.core.view.children
import kotlinx.android.synthetic.main.view_trivia.view.*
import kotlinx.android.synthetic.main.view_trivia_answer.view.*
import java.util.Timer
import kotlin.concurrent.schedule
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.AnswerTriviaResponseData
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.TriviaAnswer

class TriviaView : LinearLayout, ITGInteraction {

  interface TriviaAnswerListener {
    fun didSelectTriviaAnswer(answer: String, triviaID: String)
    fun closeInteraction(view: ViewGroup)
  }


  var listener: TriviaAnswerListener? = null
  /**
   * Set by the first tap or by a stored answer; later taps are ignored.
   */
  var didAnswer = false
  /**
   * True once a result is shown; only then does mainButton close the view.
   */
  var completed = false
  /**
   * Set through setIsClosing; close then still cancels the timer but skips the listener callback.
   */
  var isClosing = false
  /**
   * Remaining seconds, counted down by the timer and rendered by displayTime.
   */
  var time = 30
  var countDownTimer: CountDownTimer? = null


  var trivia: Trivia? = null


  constructor(context: Context?) : super(context) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia, this, true)
    // mainButton closes only after completion, while smallCloseButton closes at any time.
    mainButton.setOnClickListener {
      if (completed) {
        close()
      }
    }
    smallCloseButton.setOnClickListener {
      close()
    }
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia, this, true)
    mainButton.setOnClickListener {
      if (completed) {
        close()
      }
    }
    smallCloseButton.setOnClickListener {
      close()
    }
    initAttrs(attrs)
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia, this, true)
    mainButton.setOnClickListener {
      if (completed) {
        close()
      }
    }
    smallCloseButton.setOnClickListener {
      close()
    }
    initAttrs(attrs)
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(
    context: Context?,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_trivia, this, true)
    mainButton.setOnClickListener {
      if (completed) {
        close()
      }
    }
    smallCloseButton.setOnClickListener {
      close()
    }
    initAttrs(attrs)
  }

  private fun initAttrs(attrs: AttributeSet?) {
  }

  fun configure(trivia: Trivia, time: Int) {
    this.tag = System.currentTimeMillis()
    this.time = time
    this.trivia = trivia
    tvQuestion.text = trivia.question.question
    this.didAnswer = trivia.answer != null
    for (answer: String in trivia.question.answers.map { it.answer }) {
      val triviaAnswerView = TriviaAnswerView(context)
      triviaAnswerView.configure(answer, trivia.answer)

      triviaAnswerView.answerButton.setOnClickListener {
        // Blocks a second selection while the first is pending or after a result.
        if (didAnswer) return@setOnClickListener
        didAnswer = true
        listener?.didSelectTriviaAnswer(answer, trivia.question.id)

        timerView.visibility = View.GONE
        loadingIndicator.visibility = View.VISIBLE
      }

      container.addView(triviaAnswerView)

      val params = triviaAnswerView.layoutParams

      // A weight of 1 on each answer view shares the container's free space equally among the
      // answers.
      val weightedParams = LinearLayout.LayoutParams(params.width, params.height, 1f)

      triviaAnswerView.layoutParams = weightedParams


    }

    // A stored answer skips the countdown and shows the close icon straight away.
    if (didAnswer) {
      completed = true

      timerView.visibility = View.GONE
      closeIcon.visibility = View.VISIBLE
    } else {
      startTimer()
    }

    //if question has promotion to display at start or if older existed answer
    if (trivia.question.showPromotionAtStart() || didAnswer) {
      showPromotionIfNeeded(trivia)
    }
  }


  fun didGetAnswerResult(answerResult: AnswerTriviaResponseData) {
    // Wraps the response in a TriviaAnswer so the same markDone path used for stored answers
    // colors the buttons.
    val answer = TriviaAnswer(
      "",
      answerResult.userId,
      answerResult.questionId,
      answerResult.answer,
      answerResult.correctAnswer,
      answerResult.isCorrect)
    this.markDone(answer)
    completed = true
    timerView.visibility = View.GONE
    loadingIndicator.visibility = View.GONE
    closeIcon.visibility = View.VISIBLE
    // Focus moves to mainButton, which now closes the view because completed is true.
    this.mainButton.requestFocus()

    //if question does not  have promotion to display at start
    if (this.trivia?.let { !it.question.showPromotionAtStart() } == true) {
      this.trivia?.let { this.showPromotionIfNeeded(it) }
    }
  }

  fun markDone(answerResult: TriviaAnswer) {
    this.container.children.forEach {
      (it as TriviaAnswerView).markDone(answerResult)
    }
  }


  fun close() {
    // Cancelling first keeps onFinish from firing after the view has closed.
    this.countDownTimer?.cancel()
    this.countDownTimer = null
    if (!isClosing) this.listener?.closeInteraction(this)
  }

  fun startFocus() {
    mainButton.requestFocus()
  }

  private fun startTimer() {
    displayTime()
    // Runs for time seconds with one tick per second; e.g. time 30 gives a 30000 ms timer.
    countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
      override fun onTick(millisUntilFinished: Long) {
        time-- // decrement total seconds by 1
        displayTime()
      }

      override fun onFinish() {
        // Forces zero so the display ends at 0 whatever count the ticks reached.
        time = 0
        displayTime()

        // A timeout closes the view only if nothing was answered; a pending answer keeps it open
        // for the result.
        if (!completed && !didAnswer) close()
      }
    }
    countDownTimer?.start()
  }

  fun displayTime() {
    // E.g. time 75 gives 1 and 15, shown as "1m" and "15 SEC"; time 45 shows "45" and "SEC".
    val minutes = time / 60
    val seconds = time % 60

    if (minutes == 0) {
      timerText.text = seconds.toString()
      timerText2.text = "SEC"
    } else {
      timerText.text = """${minutes}m"""
      timerText2.text = """$seconds SEC"""

    }
  }

  override fun setIsClosing() {
    this.isClosing = true
  }

  override fun getID(): String = trivia?.question?.id ?: ""

  // This view shows no points.
  override fun updatePoints(info: ITGPointsInfo) {}

  /**
   * The question text is null until configure sets trivia.
   */
  override fun getAnalyticsInfo(): AnalyticsInfo? = AnalyticsInfo("Trivia", trivia?.question?.question)


  private fun showPromotionIfNeeded(trivia: Trivia) {
    val promotion = trivia.question.promotion

    if (promotion == null) return

    // The delay is in milliseconds; a zero delay still waits one second.
    var promDelay = promotion.delay

    if (promDelay == 0L) {
      promDelay = 1000
    }

    // The Timer task runs off the UI thread, so the promotion is posted back through the Activity;
    // if context is not an Activity, nothing is shown.
    val timer = Timer("delay", false)
    timer.schedule(promDelay.toLong()) {
      (context as? Activity)?.runOnUiThread {
        showPromotion(promotion)
      }
    }

  }

  internal fun showPromotion(promotion: Promotion) {
    // Any other type shows nothing.
    if (promotion.promotionType == PromotionType.DISPLAY) {
      val promotionView = PromotionView(context)
      promotionView.configure(promotion)
      // Index 0 places the promotion before the existing children of mainContainer.
      mainContainer.addView(promotionView, 0)
      promotionView.adjustAndAnimateIn()
    } else if (promotion.promotionType == PromotionType.FLIP) {

      val promotionView = PromotionFlipView(context)
      promotionView.configure(promotion)
      flipContainer.addView(promotionView, 0)
      // flipContainer is made visible and faded in before the flip view runs its own entry
      // animation.
      flipContainer.visibility = View.VISIBLE
      val animationInflate =
        AnimationUtils.loadAnimation(context, R.anim.fade_in)
      flipContainer.animation = animationInflate
      flipContainer.startAnimation(animationInflate)

      promotionView.adjustAndAnimateIn()

    }
  }


}
