/*
 * Shows a prediction's result as a notice view: a win or loss message, the points won, and the
 * user's total score. One of the constructors inflates the layout, and configure then fills it in,
 * and every lookup there needs those child views. Three and a half seconds after configure, a
 * timer calls animateToPoints on the UI thread. That method fades out the message container, waits
 * 450 ms, hides it and fades in the points container. A tap on the close button is passed to the
 * listener.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.util.Timer
import kotlin.concurrent.schedule

internal open class ITGNotice : LinearLayout, ITGInteraction {

    /**
     * Gets close-button taps; while this is null, taps do nothing.
     */
    internal var listener: NoticeListener? = null;
    override fun setIsClosing() {
        isClosing = true;
    }
    internal var isClosing = false;
    override fun getAnalyticsInfo():AnalyticsInfo? {
        return null;
    }

    // Context to contain localized strings
    internal var languageContext:Context;

    // Unique Notice ID
    internal var noticeId:String;

    constructor(context: Context?) : super(context){
        languageContext = LanguageUtils.getContext(this.context);
        noticeId = "";
    }

    /**
     * When custom is false the standard notice layout is inflated here; when true, the caller must
     * supply views with the ids configure looks up.
     */
    constructor(context: Context?, custom:Boolean) : super(context){
        languageContext = LanguageUtils.getContext(this.context);
        noticeId = "";
        if (!custom){
            this.loadLayout();
        };
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(this.context);
        noticeId = "";
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        languageContext = LanguageUtils.getContext(this.context);
        noticeId = "";
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        languageContext = LanguageUtils.getContext(this.context);
        noticeId = "";
    }

    /**
     * Returns an empty string until configure sets the id.
     */
    override fun getID(): String {
        return noticeId;
    };

    /**
     * Loads layout from file and inflates it to UI
     */
    internal fun loadLayout() {
        val inflater = LayoutInflater.from(this.context);
        // With attachToRoot set to true, the inflated children are added directly under this
        // LinearLayout.
        inflater.inflate(R.layout.notice, this, true);
    };

    internal fun configure(result: PredictionWin, prediction: Poll, didWin: Boolean, totalPoints: Double, userAnswer: String){

        // Tags the view with the time configure ran, in epoch milliseconds.
        setTag(System.currentTimeMillis());

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            this.listener?.noticeCloseTap(this@ITGNotice);
        };

        // For example, a prediction id of 42 gives "notice42".
        this.noticeId = "notice${prediction.id}";

        if (didWin){
            // Groups thousands and keeps at most one decimal: 1234.56 formats as "1,234.6" and
            // 1500.0 as "1,500", with separators from the default locale.
            val formatter = DecimalFormat("#,##0.#");
            val numberFormatted = formatter.format(result.winAmount);
            /**
             * Correct Answer message
             */
            findViewById<TextView>(R.id.tvTitle).text = languageContext.getString(R.string.notice_correct);
            findViewById<TextView>(R.id.tvPoints).text = languageContext.getString(R.string.notice_correct_points, numberFormatted);
            findViewById<TextView>(R.id.tvInfo).text = languageContext.getString(R.string.notice_correct_details, result.answer, prediction.question);
        }else{
            /**
             * Wrong Answer message
             */
            findViewById<TextView>(R.id.tvTitle).text = languageContext.getString(R.string.notice_wrong);
            // The loss text quotes the user's own answer, while the win text quotes result.answer.
            findViewById<TextView>(R.id.tvInfo).text = languageContext.getString(R.string.notice_wrong_details, userAnswer, prediction.question);
            findViewById<TextView>(R.id.tvPoints).visibility = View.GONE;
            findViewById<ImageView>(R.id.iconLose).visibility = View.VISIBLE;
            findViewById<ImageView>(R.id.iconWin).visibility = View.GONE;
        }

        /**
         * Total Score (stays the same)
         */
        val formatter = DecimalFormat("#,##0.0");
        findViewById<TextView>(R.id.tvTotalPoints).text = formatter.format(totalPoints);
        findViewById<TextView>(R.id.tvScoreTitle).text = languageContext.getString(R.string.notice_total_score);


        // Each call starts a new non-daemon Timer thread. The callback reaches the UI thread only
        // through an Activity, so if the context is not an Activity the animation never runs.
        Timer(
                "animation1",
                false
        ).schedule(3500) {
            (this@ITGNotice.context as? Activity)?.runOnUiThread {
                this@ITGNotice.animateToPoints();
            };
        }

    };

    fun animateToPoints(){
        /**
         * Animate result message out
         */
        var animation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out_fast);
        // Keeps the container faded out until the delayed step below sets it to GONE.
        animation.fillAfter = true;
        findViewById<LinearLayout>(R.id.textContainer).animation = animation;
        findViewById<LinearLayout>(R.id.textContainer).startAnimation(animation);

        // The delayed step runs 450 ms after the fade-out starts, again only when the context is
        // an Activity.
        Timer(
                "animation1",
                false
        ).schedule(450) {
            (this@ITGNotice.context as? Activity)?.runOnUiThread {
                findViewById<LinearLayout>(R.id.textContainer).visibility = View.GONE;
                /**
                 * Animate new points info
                 */
                var animation = AnimationUtils.loadAnimation(this@ITGNotice.context, R.anim.fade_in_fast);
                findViewById<LinearLayout>(R.id.pointsContainer).animation = animation;
                findViewById<LinearLayout>(R.id.pointsContainer).startAnimation(animation);

                // Shown in the same UI-thread pass in which its fade-in starts.
                findViewById<LinearLayout>(R.id.pointsContainer).visibility = View.VISIBLE;
            };
        }
    }

    // Notices do not react to points updates
    override fun updatePoints(info: ITGPointsInfo){
    }

    /**
     * Interface for UI events (e.g. click)
     */
    internal interface NoticeListener {
        /**
         * The argument is the notice itself, so the receiver can remove that view.
         */
        fun noticeCloseTap(view: ViewGroup);
    }

}
