/*
 * Shows one poll answer as a button with a vote-stats label, inflating the same layout in every
 * constructor. configure must run first. It stores the answer text, vote count, total and display
 * type in fields, writes the stats and can load an image onto the button.
 * updateStatsAfterAnswering later reuses those stored counts to redraw the stats. markSelected and
 * markDone only change the button background or reveal the label.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.math.roundToInt
import com.valnolio.inthegametv.network.PollAnswer

class PollAnswerView : LinearLayout {
    var answer: String? = null
    /**
     * Picks the stats format in setStats; any value other than "percentage" or "numbers" shows
     * both the count and the percentage.
     */
    var type: String = "percentage"
    var votes = 0
    var totalVotes = 0
    /**
     * Held in a field because Picasso keeps only a weak reference to targets; without this field
     * the target could be collected before the bitmap arrives.
     */
    var imageTarget: Target? = null
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_poll_answer, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_poll_answer, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_poll_answer, this, true)
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_poll_answer, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    fun configure(answer: PollAnswer, totalVotes: Int, didAnswer: Boolean, type: String) {
        val btn: AppCompatButton = findViewById(R.id.answerButton)
        btn.text = answer.answer
        this.answer = answer.answer
        this.type = type
        this.votes = answer.totals
        this.totalVotes = totalVotes
        setStats(answer.totals, totalVotes)
        val tvStats: TextView = findViewById(R.id.tvAnswerStats)
        // INVISIBLE rather than GONE keeps the label's space, so revealing it later does not shift
        // the layout.
        tvStats.visibility = if (didAnswer) View.VISIBLE else View.INVISIBLE
        configFocusable(true)
        if (answer.image?.isNotEmpty() == true) {
            // answer.image is appended to a fixed base URL, so it must be a path starting after
            // that base.
            val url: String = "https://api-dev.polls.example" + answer.image
            imageTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // The bitmap is shown at its intrinsic size to the left of the button text.
                    findViewById<AppCompatButton>(R.id.answerButton)
                        .setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(resources, bitmap), null, null, null)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get().load(url).into(imageTarget!!)
        }
    }

    fun setStats(votes: Int, totalVotes: Int) {
        // A zero total gives 0% rather than dividing by zero. Example: 1 vote of 3 gives 33.33,
        // which rounds to 33.
        val percentage = if (totalVotes == 0) 0 else (votes.toDouble() / totalVotes * 100).roundToInt()
        findViewById<TextView>(R.id.tvAnswerStats).text = when (type) {
            "percentage" -> "$percentage%"
            "numbers" -> votes.toString()
            else -> "$votes - $percentage%"
        }
    }

    /**
     * Adds the viewer's own answer: the total always rises by one, and this answer's votes rise
     * only when isCorrect is true. The stored fields stay unchanged, so repeated calls show the
     * same result.
     */
    fun updateStatsAfterAnswering(isCorrect: Boolean) {
        var votes = this.votes
        if (isCorrect) votes += 1
        val totalVotes = this.totalVotes + 1
        setStats(votes, totalVotes)
    }

    fun markSelected() {
        val btn: AppCompatButton = findViewById(R.id.answerButton)
        btn.setBackgroundResource(R.drawable.button_answer_selector_green)
    }

    fun markDone() {
        val tvStats: TextView = findViewById(R.id.tvAnswerStats)
        tvStats.visibility = View.VISIBLE
    }

    private fun configFocusable(value: Boolean) {
        // Focusability is set only on API 26 and above; older versions keep the layout's default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val btn: AppCompatButton = findViewById(R.id.answerButton)
            btn.isFocusable = value
        }
    } // end configFocusable()

    internal fun convertDpToPixel(context: Context, dp: Int): Int {
        val scale = context.applicationContext.resources.displayMetrics.density
        return Math.round(dp * scale)
    }

}
