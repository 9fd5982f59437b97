/*
 * Shows a timed rating question as a row of numbered answer buttons, reports the chosen value
 * through RatingAnswerListener, and then reveals aggregate stats. configure must run first: it
 * fills the texts, builds one RatingAnswerView per option, and either restores a previous answer
 * or starts a CountDownTimer. It may also schedule a promotion. The flags didAnswer, completed and
 * isClosing are shared by the click handlers, the timer and close(). Answering sets the first two,
 * which unlock the main and small close buttons, while setIsClosing stops close() and updateInfo
 * from acting. updateInfo merges newer totals into the held Rating and redraws the stats only
 * after an answer.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import kotlin.concurrent.schedule

class RatingView: LinearLayout, ITGInteraction {

    var listener: RatingAnswerListener? = null
    /**
     * Set once a selection is made or a numeric previous answer is restored; while true, further
     * answer taps are ignored.
     */
    var didAnswer = false
    /**
     * Gates both button listeners; timer expiry closes the view only while this is still false.
     */
    var completed = false
    /**
     * Once set through setIsClosing, close() no longer notifies the listener and updateInfo
     * ignores incoming data.
     */
    var isClosing = false

    /**
     * Seconds left, shown by displayTime; configure replaces it and each timer tick decrements it.
     */
    var time = 30

    var countDownTimer: CountDownTimer? = null

    /**
     * Held in a field so the target stays strongly referenced while the image loads.
     */
    var imageTarget: com.squareup.picasso.Target? = null
    var rating: Rating? = null

    /**
     * Each constructor inflates view_rating into this layout and wires the two button listeners;
     * this one-argument form skips initAttrs.
     */
    constructor(context: Context?): super(context) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_rating, this, true)

        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener(MainButtonClickListener(this))
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener(SmallCloseButtonClickListener(this))
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_rating, this, true)

        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener(MainButtonClickListener(this))
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener(SmallCloseButtonClickListener(this))
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_rating, this, true)

        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener(MainButtonClickListener(this))
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener(SmallCloseButtonClickListener(this))
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_rating, this, true)

        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener(MainButtonClickListener(this))
        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener(SmallCloseButtonClickListener(this))
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    fun configure(rating: Rating, previousAnswer: String?, time: Int) {
        // Tag holds the configure time in milliseconds.
        tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating

        findViewById<TextView>(R.id.tvTitle).text = rating.name
        findViewById<TextView>(R.id.tvQuestion).text = rating.description

        // A previous answer counts only if it parses as an Int, so "3" restores the answer while
        // null or "abc" leaves the question open.
        didAnswer = previousAnswer?.toIntOrNull() != null

        val hasIcon = !(rating.icon.isNullOrBlank())

        // create one answer view per option
        for (index in 1..rating.getOptionsCount()) {
            val answer = previousAnswer?.toIntOrNull()
            // Options up to the previous answer start selected; with answer 3 and five options,
            // indices 1 to 3 are selected and 4 and 5 are not.
            val selected = index <= (answer ?: 0)
            val ratingAnswerView = RatingAnswerView(context)
            ratingAnswerView.configure(selected, !hasIcon, index)
            // The option number is stored as the tag so markDone can compare against it.
            ratingAnswerView.tag = index
            ratingAnswerView.findViewById<ImageButton>(R.id.answerButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    if (didAnswer) {
                        return  // cannot click a second time
                    }
                    didAnswer = true
                    markDone(index)
                    listener?.didSelectRatingAnswer(index, rating.id)
                    // updateStats runs before setStats so the shown totals already include this
                    // vote.
                    updateStats(index)
                    setStats()
                    findViewById<LinearLayout>(R.id.statsContainer).visibility = View.VISIBLE
                    completed = true
                    // hide timer, show close X, and set focus on HOW button
                    findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                    findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.mainButton).requestFocus()

                    // Promotions flagged for the start were already scheduled by configure, so
                    // only the others are scheduled here, after the answer.
                    if (!rating.showPromotionAtStart()) showPromotionIfNeeded(rating)
                }
            })
            findViewById<LinearLayout>(R.id.container).addView(ratingAnswerView)
            val params = ratingAnswerView.layoutParams
            // Weight 1 on every option splits the container's free space evenly among them.
            val params1 = LinearLayout.LayoutParams(params.width, params.height, 1f)
            ratingAnswerView.layoutParams = params1
        }

        // did already answer
        if (didAnswer) {
            completed = true
            // Same visual end state as a live answer, but the listener is not called again.
            findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
            findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
        } else {
            startTimer()
        }

        // show promotion if any
        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }

        findViewById<LinearLayout>(R.id.statsContainer).visibility = if (didAnswer) View.VISIBLE else View.GONE

        // set stats
        setStats()

        if (hasIcon) {
            // The icon path is appended to a fixed base address, and the one loaded bitmap is
            // applied to every answer view.
            val url = "https://api-dev.example" + rating.icon

            imageTarget = object : com.squareup.picasso.Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    // nothing to do
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}")
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: com.squareup.picasso.Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    bitmap?.also { loadedBitmap ->
                        (context as? Activity)?.runOnUiThread {
                            findViewById<LinearLayout>(R.id.container).children.forEach {
                                (it as RatingAnswerView).setImage(loadedBitmap)
                            }
                        }
                    }
                }
            }

            com.squareup.picasso.Picasso.get().load(url).into(imageTarget!!)
        }
    }

    /**
     * Marks every option whose tag is at most value, so value 4 selects options 1 to 4; options
     * above it are left unchanged.
     */
    fun markDone(value: Int) {
        findViewById<LinearLayout>(R.id.container).children.forEach {
            if (it.tag as Int <= value) {
                (it as RatingAnswerView).markSelected()
            }
        }
    }

    fun close() {
        // The timer is cancelled and cleared first so it cannot fire close() again later.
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
        // Runs for time seconds, ticking every 1000 ms. onTick counts time down by one rather than
        // reading millisUntilFinished.
        countDownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onFinish() {
                // Forced to zero so the display ends at 0 whatever number of ticks actually
                // arrived.
                time = 0
                displayTime()
                if (!completed) {
                    close()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime()
            }
        }
        countDownTimer?.start()
    }

    fun displayTime() {
        // With 75 seconds this shows "1m" and "15 SEC"; with 45 seconds it shows "45" and "SEC".
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = "$seconds"
            findViewById<TextView>(R.id.timerText2).text = "SEC"
        } else {
            findViewById<TextView>(R.id.timerText).text = "${minutes}m"
            findViewById<TextView>(R.id.timerText2).text = "$seconds SEC"
        }
    }

    override fun getAnalyticsInfo(): AnalyticsInfo {
        return AnalyticsInfo("Rating", rating?.name, didAnswer)
    }

    override fun setIsClosing() {
        isClosing = true
    }

    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String)
        fun closeInteraction(view: ViewGroup)
    }

    fun setStats() {
        rating ?: return
        // Rounds through a BigDecimal built from the decimal string to one place, HALF_UP, so 3.45
        // becomes 3.5; a null average shows 0.0.
        val average = BigDecimal((rating?.averageRate ?: 0.0).toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
        findViewById<TextView>(R.id.tvStatTotal).text = average.toString()
        findViewById<TextView>(R.id.tvStatUser).text = rating!!.totalPeople.toString()
    }

    /**
     * Adds one voter and the answer's points, then recomputes the average. For example, 10 people
     * with 35 points answering 4 become 11 people, 39 points and an average of about 3.545, shown
     * as 3.5.
     */
    fun updateStats(answer: Int) {
        if (rating != null) {
            rating!!.totalPeople += 1
            rating!!.totalPoints += answer
            rating!!.averageRate = rating!!.totalPoints.toDouble() / rating!!.totalPeople
        }
    }

    fun updateInfo(rating: Rating) {
        if (isClosing) return
        // Only strictly larger voter counts are taken, so stale or repeated updates cannot roll
        // back the local vote. With no held rating the comparison uses 0, but the assignments
        // below then change nothing.
        if (rating.totalPeople <= (this.rating?.totalPeople ?: 0)) {
            return
        }
        this.rating?.totalPeople = rating.totalPeople
        this.rating?.totalPoints = rating.totalPoints
        this.rating?.averageRate = rating.averageRate

        // Stats stay hidden before an answer, so they are redrawn only after one.
        if (didAnswer) setStats()
    }

    /**
     * Does nothing until the question is completed, then swaps the bottom container for the
     * explanation view sliding in from the right.
     */
    private class MainButtonClickListener(val ratingView: RatingView): View.OnClickListener {
        override fun onClick(p0: View?) {
            if (!ratingView.completed) return
            // tap the HOW button
            ratingView.findViewById<LinearLayout>(R.id.bottomContainer).visibility = View.GONE
            ratingView.findViewById<LinearLayout>(R.id.explanationView).visibility = View.VISIBLE

            var exView = ratingView.findViewById<LinearLayout>(R.id.explanationView)
            exView.animation = AnimationUtils.loadAnimation(ratingView.context, R.anim.slide_in_from_right)

            ratingView.findViewById<LinearLayout>(R.id.explanationView).animation.start()
            exView.startAnimation(exView.animation)
        }
    }
    private class SmallCloseButtonClickListener(val ratingView: RatingView): View.OnClickListener {
        override fun onClick(p0: View?) {
            // Before completion, only timer expiry can close the view.
            if (!ratingView.completed) return
            ratingView.close()
        }
    }

    private fun showPromotionIfNeeded(rating: Rating) {
        val promotion = rating.getPromotion() ?: return

        // Converts secondsDelay to milliseconds.
        val secondsDelay = promotion.secondsDelay * 1000
        // a zero delay still waits half a second
        val delay = if (secondsDelay == 0) 500 else secondsDelay
        // The TimerTask runs on the timer's own thread, so post moves showPromotion back to the
        // view's UI thread.
        Timer("delay", false).schedule(delay.toLong()) {
            post { showPromotion(promotion) }
        }
    }

    private fun showPromotion(promotion: Promotion?) {
        promotion ?: return

        // "display" promotions go to the top of mainContainer, and "flip" promotions go into
        // flipContainer with a fade-in; any other viewType shows nothing.
        if (promotion.viewType == "display") {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion)
            findViewById<LinearLayout>(R.id.mainContainer).addView(promotionView, 0)
            promotionView.adjustAndAnimateIn()
        } else if (promotion.viewType == "flip") {
            val promotionView = PromotionFlipView(context)
            promotionView.configure(promotion)
            findViewById<LinearLayout>(R.id.flipContainer).addView(promotionView, 0)
            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE

            var anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer).animation = anim
            findViewById<LinearLayout>(R.id.flipContainer).startAnimation(anim)

            promotionView.adjustAndAnimateIn()
        }
    }

}
