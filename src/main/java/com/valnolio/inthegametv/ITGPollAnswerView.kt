/*
 * Shows one poll answer as a view with its text, an optional remote icon and a vote statistic
 * line. configure fills the title or button from a PollAnswer, stores the vote counts and display
 * type, and starts the icon download. setStats and updateStatsAfterAnswering then format the
 * statistic from those stored counts. The layout is inflated only when the view is built with
 * custom set to false, so the lookups by id expect either that default layout or one a subclass
 * supplies. markCompleted and markDone change the look after the user has answered.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.math.roundToInt
import com.valnolio.inthegametv.network.PollAnswer
import com.valnolio.inthegametv.interaction.ITGIconPosition

internal open class ITGPollAnswerView : LinearLayout {
    internal var type: String = "percentage"
    internal var answer: String? = null

    /**
     * Held in a field so the Picasso target stays reachable during the download, since Picasso
     * keeps only a weak reference to targets.
     */
    private var imageTarget : Target? = null
    private var votes : Int = 0
    private  var totalVotes : Int = 0

    open var iconPosition = ITGIconPosition.LEFT

    constructor(context: Context?) : super(context) {
    }

    /**
     * With custom true nothing is inflated, leaving the child views to a subclass or caller.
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
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs,
        defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_poll_answer, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(answer : PollAnswer , totalVotes : Int, didAnswer: Boolean, type:String) {

        if (this.findViewById<android.widget.TextView>(R.id.tvTitle) != null) {
            this.findViewById<android.widget.TextView>(R.id.tvTitle).text = answer.answer
        }
        else {
            this.findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.answerButton).text = answer.answer
        }


        this.answer = answer.answer
        this.type = type

        votes = answer.totals
        this.totalVotes = totalVotes

        this.setStats(answer.totals,  totalVotes )
        // INVISIBLE rather than GONE keeps the stats line's space, so revealing it later with
        // markDone does not shift the layout.
        this.findViewById<android.widget.TextView>(R.id.tvAnswerStats)!!.visibility = if (didAnswer) { View.VISIBLE } else { View.INVISIBLE }

        this.configFocusable(true)

        // A null or empty image path skips the download and hides ivIcon when the layout has one.
        if ((answer.image?.length ?: 0) > 0) {
            val imageUrl = "https://media2.vendor.example" + answer.image
            this.imageTarget = object : Target{
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}" )
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image" )
                    (this@ITGPollAnswerView.context as? Activity)?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (bitmap != null) {
                                // 40 dp becomes 105 px at density 2.625, and the icon is scaled to
                                // that square without filtering.
                                val size = convertDpToPixel(context, 40)
                                val resized = Bitmap.createScaledBitmap(bitmap, size, size, false)

                                if (findViewById<android.widget.ImageView>(R.id.ivIcon) != null) {
                                    findViewById<android.widget.ImageView>(R.id.ivIcon)!!.setImageBitmap(resized)
                                }
                                else {
                                    // Layouts without ivIcon get the icon as the button's left
                                    // compound drawable.
                                    val drawable = BitmapDrawable(resources, resized)

                                    findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.answerButton).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                                    findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.answerButton).invalidate()
                                }
                            }
                        }
                    })
                }
            }

            Picasso.get().load(imageUrl).into(imageTarget!!)

        }
        else {
            if (findViewById<android.widget.ImageView>(R.id.ivIcon) != null) {
                findViewById<android.widget.ImageView>(R.id.ivIcon)!!.visibility = View.GONE
            }
        }
    }

    internal fun setStats(votes : Int, totalVotes : Int) {
        // Rounds the share to a whole percent: 1 of 3 votes gives 33. Zero total votes gives 0
        // instead of dividing by zero.
        val rating = if (totalVotes == 0) {0} else { ((votes.toDouble() / totalVotes.toDouble()) * 100.0).roundToInt() }
        // With 1 of 3 votes, percentage shows 33%, numbers shows 1, and any other type shows 1 -
        // 33%.
        this.findViewById<android.widget.TextView>(R.id.tvAnswerStats)!!.text = when (type) {
            "percentage" -> {"" + rating + "%" }
            "numbers" -> {"" + votes }
            else -> {"" + votes + " - " + rating + "%" }
        }
    }


    internal fun updateStatsAfterAnswering(correct : Boolean) {
        // Adds the user's own vote to the counts stored by configure without changing them,
        // counting it toward this answer only when correct is true: 3 of 9 becomes 4 of 10, shown
        // as 40%.
        val votes = votes + if (correct) {1} else {0}
        val totalVotes = totalVotes + 1
        setStats(votes, totalVotes)
    }

    private fun configFocusable(focuable : Boolean) {
        // isFocusable is set only on API 26 and later; earlier versions keep the button's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.answerButton)!!.isFocusable = focuable
        }
    }

    internal fun convertDpToPixel(context : Context,dp: Int): Int {
        return Math.round(dp * context.applicationContext.resources.displayMetrics.density)
    }

    internal fun markCompleted(correct : Boolean) {
        setButtonStyleCompleted(correct)
    }

    /**
     * Open for subclasses; the base style changes only for a correct answer and leaves a wrong one
     * as it was.
     */
    open fun setButtonStyleCompleted(correct : Boolean) {
        if (correct) {
            findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.answerButton)!!.setBackgroundResource(R.drawable.button_answer_selector_green)
        }
    }

    internal fun markDone() {
        this.findViewById<android.widget.TextView>(R.id.tvAnswerStats)!!.visibility = View.VISIBLE
    }
}
