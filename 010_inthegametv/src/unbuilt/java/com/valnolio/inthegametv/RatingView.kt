/*
 * Shows a rating question with one answer button per option and lets the user pick once. After a
 * pick it shows the rounded average and the user's score, and may show a promotion. configure must
 * run after construction: it builds the option row, then either restores a previous answer or
 * starts a countdown that calls close when it finishes. The click handlers, the timer and close
 * share didAnswer, completed, time and countDownTimer. close passes this view to the listener
 * unless setIsClosing was called first.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.android.synthetic.main.view_rating.*
import java.math.RoundingMode
import java.util.Timer
import kotlin.concurrent.schedule

class RatingView : LinearLayout, ITGInteraction {
    init {
        // Attaching the inflated layout to this view happens after the super call and before any
        // initAttrs body, so mainButton and smallCloseButton exist when their listeners are set.
        LayoutInflater.from(context).inflate(R.layout.view_rating, this, true)
        mainButton.setOnClickListener { close() }
        smallCloseButton.setOnClickListener { close() }
    }

    var listener: RatingAnswerListener? = null

    /**
     * Set from a restored answer or the first click; once true, later clicks on any option are
     * ignored.
     */
    var didAnswer = false
    var completed = false
    var isClosing = false
    /**
     * Seconds left on the countdown; onTick lowers it, onFinish forces it to 0, and displayTime
     * reads it.
     */
    var time = 30
    var countDownTimer: CountDownTimer? = null

    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String)
        fun closeInteraction(view: ViewGroup)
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


    fun configure(rating: Rating, previousAnswer: String?, time: Int) {
        tag = System.currentTimeMillis()
        this.time = time
        tvTitle.text = rating.name
        tvQuestion.text = rating.description
        // A previousAnswer that is not a number gives null, so the panel is treated as unanswered.
        val answer: Int? = previousAnswer?.toIntOrNull()
        didAnswer = answer != null
        // Options run from 1 to optionsNumber inclusive; zero or fewer options add no buttons. For
        // example, previousAnswer "3" with 5 options configures buttons 1 to 3 with true and 4 to
        // 5 with false.
        for(i in 1 until rating.optionsNumber + 1) {
            var answerView = RatingAnswerView(context)
            answerView.configure(i <= (answer ?: 0))
            // The option number stored in the tag is what markDone compares against.
            answerView.tag = i
            answerView.findViewById<ImageButton>(R.id.answerButton).setOnClickListener {
                if (didAnswer) {
                    return@setOnClickListener
                }
                didAnswer = true
                markDone(i)
                listener?.didSelectRatingAnswer(i, rating.id)
                // The average is rounded half-up to one decimal through BigDecimal, so 3.45 shows
                // as 3.5.
                val score = rating.averageRate.toBigDecimal().setScale(1, RoundingMode.HALF_UP).toDouble()
                tvStatTotal.text = "${score}"
                tvStatUser.text = "${i}"
                statsContainer.visibility = View.VISIBLE

                completed = true
                countDownTimer?.cancel()
                countDownTimer = null
                timerView.visibility = View.GONE
                closeIcon.visibility = View.VISIBLE
                mainButton.requestFocus()
                // A promotion shown at start was already scheduled by configure, so it is
                // scheduled here only in the other case.
                if (!rating.showPromotionAtStart()) {
                    showPromotionIfNeeded(rating)
                }
            }
            container.addView(answerView)
            // addView has given the child layout params; replacing them with a weight of 1.0 makes
            // every option share the container's space equally.
            val oldLayoutParams = answerView.layoutParams
            val newLayoutParams = LayoutParams(oldLayoutParams.width, oldLayoutParams.height, 1.0F)
            answerView.layoutParams = newLayoutParams
        }

        // A restored answer skips the countdown and shows the close icon at once.
        if (didAnswer) {
            completed = true
            timerView.visibility = View.GONE
            closeIcon.visibility = View.VISIBLE
        } else {
            startTimer()
        }

        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }

        statsContainer.visibility = if (didAnswer) { View.VISIBLE } else { View.GONE }

        val score = rating.averageRate.toBigDecimal().setScale(1, RoundingMode.HALF_UP).toDouble()
        tvStatTotal.text = "${score}"
        // Shows the raw previous answer string, or "0" when there is none.
        tvStatUser.text = previousAnswer ?: "0"

        // Check if exists an icon for displaying it
        if (!rating.icon.isNullOrBlank()) {
            val target = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${ e?.localizedMessage ?: e?.message ?: ""}")
                }

                // The same bitmap replaces the image on every answer button currently in the
                // container.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    for (view in container.children) {
                        // The cast holds because configure adds only RatingAnswerView children to
                        // the container.
                        val answerView = view as RatingAnswerView
                        answerView.findViewById<ImageButton>(R.id.answerButton).setImageBitmap(bitmap)
                    }
                }
            }
            Picasso.get().load("https://api-dev.example" + rating.icon).into(target)
        }
    }

    /**
     * Selects every option whose number is at most value, so value 4 selects options 1 to 4;
     * options already selected are never cleared here.
     */
    fun markDone(value: Int) {
        for (view in container.children) {
            val index = view.tag as Int
            if (index <= value) {
                val answerView = view as RatingAnswerView
                answerView.markSelected()
            }
        }
    }

    /**
     * Clearing countDownTimer lets later calls skip the cancel. The listener is told on every call
     * until setIsClosing is called.
     */
    fun close() {
        val timerLocal = countDownTimer
        if (timerLocal != null) {
            timerLocal.cancel()
            countDownTimer = null
        }
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        mainButton.requestFocus()
    }

    /**
     * displayTime runs first so the starting value appears before the first tick. With time 30 the
     * timer runs 30000 ms and ticks every 1000 ms, and onFinish sets time to 0 whatever the tick
     * count was.
     */
    private fun startTimer() {
        displayTime()
        val timerLocal = object: CountDownTimer(time * 1000L, 1000) {
            override fun onFinish() {
                time = 0
                displayTime()
                close()
            }

            override fun onTick(millisUntilFinished: Long) {
                 time -= 1
                displayTime()
            }
        }
        countDownTimer = timerLocal
        timerLocal.start()
    }

    /**
     * For example, 75 shows "1m" and "15 SEC", while 45 shows "45" and "SEC".
     */
    fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            timerText.text = "${seconds}"
            timerText2.text = "SEC"
        } else {
            timerText.text = "${minutes}m"
            timerText2.text = "${seconds} SEC"
        }
    }

    /**
     * Once this flag is set, close still cancels the timer but no longer calls closeInteraction.
     */
    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * The delay is secondsDelay × 1000 ms, so 2 gives 2000 ms and 0 falls back to 500 ms. The
     * Timer fires on its own thread, so post moves showPromotion onto this view's UI thread.
     */
    private fun showPromotionIfNeeded(rating: Rating) {
        val promotion = rating.promotion ?: return
        var delay = promotion.secondsDelay * 1000
        if (delay == 0) {
            delay = 500
        }
        // Add a little delay
        val timer = Timer("delay", false)
        timer.schedule(delay.toLong()) {
            post { showPromotion(promotion) }
        }
    }

    /**
     * A "display" promotion goes first in mainContainer. A "flip" promotion goes first in
     * flipContainer, which is made visible and faded in. Any other viewType adds nothing.
     */
    internal fun showPromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }
        if (promotion.viewType == "display") {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion)

            mainContainer.addView(promotionView, 0)
            promotionView.adjustAndAnimateIn()
        } else if (promotion.viewType == "flip") {
            val promotionView = PromotionFlipView(context)
            promotionView.configure(promotion)

            flipContainer.addView(promotionView, 0)
            flipContainer.visibility = View.VISIBLE
            val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            flipContainer.setAnimation(animation);
            flipContainer.startAnimation(animation);

            promotionView.adjustAndAnimateIn()
        }
    }
}
