/*
 * Shows a rating question as a row of tappable answer options, with a countdown, rating statistics
 * and an optional promotion. The constructors inflate the layout and wire the close buttons, then
 * configure builds one answer view per option, restores any earlier answer, and either marks the
 * view completed or starts the timer. The first tap on an option colours options up to it, reports
 * it to the listener and reveals the statistics. close stops the timer and asks the listener to
 * remove the view, unless setIsClosing has already been called.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import kotlin.concurrent.schedule
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.Rating

class RatingView: LinearLayout, ITGInteraction {
    var listener:RatingAnswerListener? = null
    /**
     * didAnswer blocks any further taps; completed lets the main button close the view; isClosing
     * stops close from calling the listener again.
     */
    var didAnswer = false
    var completed = false
    var isClosing = false
    /**
     * Seconds left on the countdown, lowered once per tick.
     */
    var time = 30
    var countDownTimer: CountDownTimer? = null
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps it alive until the
     * image arrives.
     */
    var imageTarget: Target? = null
    var rating: Rating? = null

    private fun initAttrs(attrs: AttributeSet?) {
    }

    constructor(context: Context?) : super(context) {
        // initView looks up child views, so it has to run after inflate in every constructor.
        inflate(getContext(), R.layout.view_rating, this)
        initView()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), R.layout.view_rating, this)
        initView()
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(getContext(), R.layout.view_rating, this)
        initView()
        initAttrs(attrs)
    }
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(getContext(), R.layout.view_rating, this)
        initView()
        initAttrs(attrs)
    }

    private fun initView() {
        // The main button closes the view only after an answer; the small close button closes it
        // at any time.
        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener {
            if(completed) {
                close()
            }
        }
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener {
            close()
        }
    }

    /**
     * Each call appends new answer views to the container without clearing it, so it is meant to
     * run once per view.
     */
    fun configure(rating: Rating, previousAnswer: String?, time: Int) {
        this.tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating
        findViewById<TextView>(R.id.tvTitle).text = rating.name
        findViewById<TextView>(R.id.tvQuestion).text = rating.description

        // A non-numeric or null previous answer counts as unanswered; "3" gives 3 and sets
        // didAnswer.
        val previousAnswerSelected = previousAnswer?.toIntOrNull()
        didAnswer = previousAnswerSelected != null

        for (i in 1..rating.optionsCount) {
            // With five options and a previous answer of 3, options 1–3 start green and 4–5 do
            // not; the tag i is what markDone compares against.
            val isGreen = i <= (previousAnswerSelected ?: 0)
            val ratingAnswerView = RatingAnswerView(context)
            ratingAnswerView.configure(isGreen, rating.icon.isNullOrBlank(), i)
            ratingAnswerView.tag = i

            val button = ratingAnswerView.findViewById<ImageButton>(R.id.answerButton)
            button.setOnClickListener {
                if (didAnswer) {
                    return@setOnClickListener
                }
                didAnswer = true
                markDone(i)
                listener?.didSelectRatingAnswer(i, rating.id)
                // Building the BigDecimal from the decimal string makes rounding act on the
                // printed digits, so 3.45 becomes 3.5.
                val newAverage = BigDecimal(rating.averageRate.toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
                findViewById<TextView>(R.id.tvStatTotal).text = newAverage.toString()
                findViewById<TextView>(R.id.tvStatUser).text = rating.totalPeople.toString()
                findViewById<LinearLayout>(R.id.statsContainer).visibility = View.VISIBLE
                completed = true
                findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mainButton).requestFocus()
                // When the promotion is set to show at start, configure has already scheduled it;
                // otherwise it is scheduled here, after the first answer. A null flag counts as
                // false.
                if (rating.showPromotionAtStart() != true) {
                    showPromotionIfNeeded(rating)
                }
            }
            findViewById<LinearLayout>(R.id.container).addView(ratingAnswerView)
            val params = ratingAnswerView.layoutParams
            // A weight of 1 on every option makes them share the row's width evenly.
            val updatedParams = LayoutParams(params.width, params.height, 1f)
            ratingAnswerView.layoutParams = updatedParams
        }

        if (didAnswer) {
            completed = true
            findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
            findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
        } else {
            startTimer()
        }
        // A promotion is scheduled at configure time either when it should show at start or when
        // the rating was already answered.
        if (rating.showPromotionAtStart() == true || didAnswer) {
            showPromotionIfNeeded(rating)
        }
        findViewById<LinearLayout>(R.id.statsContainer).visibility = if (didAnswer) View.VISIBLE else View.GONE
        val newAverage = BigDecimal(rating.averageRate.toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
        findViewById<TextView>(R.id.tvStatTotal).text = newAverage.toString()
        findViewById<TextView>(R.id.tvStatUser).text = rating.totalPeople.toString()
        val imageUrl = if (rating.icon.isNullOrBlank())
            null
        else
            "https://api-dev.rating-service.example${rating.icon}"

        if (imageUrl != null) {
            imageTarget = object : Target {
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}")
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    (context as? Activity)?.runOnUiThread {
                        findViewById<LinearLayout>(R.id.container).children.forEach {
                            val button = (it as RatingAnswerView).findViewById<ImageButton>(R.id.answerButton)
                            button.setImageBitmap(bitmap)
                        }
                    }
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get().load(imageUrl).into(imageTarget!!)
        }
    }

    /**
     * Colours every option whose tag is at most value, so value 4 marks options 1 to 4. Every
     * child must be a RatingAnswerView with an Int tag.
     */
    fun markDone(value: Int) {
        findViewById<LinearLayout>(R.id.container).children.forEach {
            if(it.tag as Int <= (value)) {
                (it as RatingAnswerView).markSelected()
            }
        }
    }

    /**
     * Every call cancels the timer and notifies the listener, unless setIsClosing was called
     * first.
     */
    fun close() {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        findViewById<LinearLayout>(R.id.mainButton).requestFocus()
    }

    private fun startTimer() {
        displayTime()
        // A time of 30 gives a 30 000 ms countdown with a tick each second.
        countDownTimer = object : CountDownTimer(time * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime()
            }

            override fun onFinish() {
                // Setting time to zero at the end means the display shows 0 however many ticks
                // actually fired.
                time = 0
                displayTime()

                // Running out of time closes the view only if no answer was given.
                if (!completed) {
                    close()
                }
            }
        }

        countDownTimer?.start()
    }

    /**
     * 75 seconds shows "1m" and "15 SEC"; 45 seconds shows "45" and "SEC".
     */
    fun displayTime() {

        val minutes = time / 60
        val seconds = time % 60

        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text = "SEC"
        } else {
            findViewById<TextView>(R.id.timerText).text = "${minutes}m"
            findViewById<TextView>(R.id.timerText2).text = "$seconds SEC"
        }
    }

    /**
     * Called when removal is already under way, so a later close only stops the timer.
     */
    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Empty until configure has set a rating.
     */
    override fun getID(): String = rating?.id ?: ""

    // This view shows no points.
    override fun updatePoints(info: ITGPointsInfo) {}

    override fun getAnalyticsInfo(): AnalyticsInfo? = AnalyticsInfo("Rating", rating?.name)

    private fun showPromotionIfNeeded(rating: Rating) {
        val promo = rating.promotion ?: return
        // The delay is in milliseconds; zero is replaced by 500 ms. The Timer fires on its own
        // thread, so the view work is posted to the UI thread.
        val delay = promo.delay
        Timer("delay", false).schedule(if (delay == 0L) 500L else delay) {
            (context as? Activity)?.runOnUiThread {
                showPromotion(promo)
            }
        }
    }

    /**
     * A type other than "display" or "flip" shows nothing.
     */
    internal fun showPromotion(promotion: Promotion?) {
        // A display promotion is inserted at index 0 of the main container, so it comes before the
        // rating content. A flip promotion goes into its own container, which is made visible and
        // faded in.
        if (promotion == null) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion)
            findViewById<LinearLayout>(R.id.mainContainer).addView(promotionView, 0)

            promotionView.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val promotionView = PromotionFlipView(context)
            promotionView.configure(promotion)
            findViewById<LinearLayout>(R.id.flipContainer).addView(promotionView, 0)

            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer).animation = animation
            findViewById<LinearLayout>(R.id.flipContainer).startAnimation(animation)

            promotionView.adjustAndAnimateIn()
        }
    }

    /**
     * didSelectRatingAnswer receives the 1-based option number and the rating id; closeInteraction
     * receives this view.
     */
    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String)
        fun closeInteraction(view: ViewGroup)
    }
}
