package com.valnolio.inthegametv

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.interaction.ITGNotEnoughPoints
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGNoticeWiki
import com.valnolio.inthegametv.interaction.ITGPersonalAreaView
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.UserLevel
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

/**
 * Overlay that receives callbacks from the interaction, menu and notice views, sends answers
 * through serviceManager and keeps a local tally of answers, points, credits and level.
 */
class ITGOverlayView(context: Context) :
    FrameLayout(context),
    ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener,
    ITGNotice.NoticeListener,
    ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener,
    SwipeListener,
    ITGPersonalAreaView.PersonalAreaViewListener,
    ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {


    private val serviceManager = ITGServiceManager()

    // ***********************************************************************************************
    // Properties
    // ***********************************************************************************************
    private val preferences: ITGPreferences
    private var broadcaster: String
    private var channelID: String
    private var environment: ITGEnvironment
    private var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    private var polls: ArrayList<Poll> = ArrayList()
    private var predictions: ArrayList<Poll> = ArrayList()
    private var pollAnswers: MutableMap<String, String> = mutableMapOf()
    private var ratingAnswers: MutableMap<String, String> = mutableMapOf()
    /**
     * Keyed by poll ID plus "_____" plus channel ID.
     */
    private var predictionResults: MutableMap<String, PredictionResult> = mutableMapOf()
    /**
     * Keyed by poll ID; the whole map is saved through preferences.setWagers.
     */
    private var predictionWagers: MutableMap<String, WagerInfo> = mutableMapOf()
    private var totalCredits: Double = 0.0
    private var totalExpoints: Double = 0.0
    private var level: Int = 0

    private var currentInteraction: ViewGroup? = null

    private var currentNotice: ViewGroup? = null

    private var hideInPortraitMode: Boolean = false
    
    private var totalAnswers: Int = 0

    // ** Poll answer listener ********************************************************************
    override fun showNotEnoughPoints() {
        // With hideInPortraitMode set, no notice appears in portrait.
        if (hideInPortraitMode && isPortrait()) {
            return
        }

        Log.d(this::class.simpleName, "Showing Not Enough Points Notice")

        // Only one notice is shown at a time; the previous one is removed before the new one is
        // added.
        if (currentNotice != null) {
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(currentNotice)
        }

        val noticeViewContainer1 = ITGNotEnoughPoints(context, false)
        noticeViewContainer1.configure(totalCredits, NOTICE_HIDE_DELAY_MS, designInfo, font, this.environment.resourceBaseURL)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(noticeViewContainer1)

        val emenyAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        noticeViewContainer1.animation = emenyAnimation
        noticeViewContainer1.startAnimation(emenyAnimation)

        // Kept so the next notice can remove this one.
        currentNotice = noticeViewContainer1

        this.handleNoticeShown(false, NOTICE_HIDE_DELAY_MS, noticeViewContainer1.getID())

    }

    override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String, wager: Int?, wagerWin: Int?, onCompleted: () -> Unit) {
        // Without a stored user token nothing is sent and onCompleted is never called.
        val token = preferences.getUserToken() ?: return

        this.serviceManager.answerPoll(
            token,
            channelID,
            broadcaster,
            pollID,
            answer,
            wager,
        ) { response, _ ->

            response?.let {
                // Posted for any non-null response before success is checked, so onCompleted runs
                // on the UI thread for accepted and rejected answers alike; a null response never
                // calls it.
                post(onCompleted)
            }

            // An answer counts only when the server marks it answered and forceErrorDisplay is
            // off; otherwise the error branch runs, even for a successful response.
            if ((response?.answer?.isAnswered == true) && !forceErrorDisplay) {
                pollAnswers[pollID] = answer
                totalAnswers++

                if (pollType == "prediction") {
                    val th: Poll? = (this.predictions + this.polls).find { x -> x.id == pollID }
                    if (th != null) {
                        this.channelInfo?.let {
                            // Key joins poll ID and channel ID with five underscores, e.g. "p1" on
                            // channel "c9" gives "p1_____c9"; nothing is stored while channelInfo
                            // is null.
                            val resultID = pollID + "_____" + it.id
                            val predictionResult = PredictionResult(0, answer, "pending")
                            predictionResults[resultID] = predictionResult
                        }
                    }

                    // Both values are needed; credits drop locally by the wager and the whole
                    // wager map is persisted, e.g. a wager of 50 on 200 credits leaves 150.
                    if (wager != null && wagerWin != null) {
                        this.predictionWagers[pollID] = WagerInfo(pollID, wager, wagerWin, null)
                        totalCredits -= wager
                        preferences.setWagers(predictionWagers)
                    }
                }

                val expointsGiven = response!!.answer!!.expoints_given
                val giftPoints = response!!.answer!!.giftPointsGiven

                // A wager alone also enters here, so the points display refreshes after the
                // deduction even when nothing was awarded.
                if ((expointsGiven > 0) || (giftPoints != null) || (wager != null)) {

                    val addExpoints = expointsGiven
                    // Missing or non-positive gift points add nothing, e.g. null or -5 becomes
                    // 0.0.
                    val addGiftpoints: Double = if (giftPoints != null && giftPoints > 0) giftPoints else 0.0

                    totalExpoints += addExpoints
                    // The previous level stays when the response has none or it cannot be parsed.
                    level = if (response.answer?.userLevel != null) {
                        UserLevel.parseAsIntUserLevel(response?.answer!!.userLevel) ?: level
                    } else {
                        level
                    }

                    totalCredits += addGiftpoints

                    (context as? android.app.Activity)?.runOnUiThread {
                        (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    }

                }

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.analyticsInfo?.let { i ->
                        this.sendAnalyticsEvent(i, "engage")
                    }
                }

            }
            else {
                // True only when the server replied with isAnswered false; a null response or
                // missing answer gives false, and showError receives that flag.
                val repeated = (response?.answer?.isAnswered == false)

                Log.e(this::class.simpleName, "Failed to answer poll")

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGPollView)?.showError(repeated)
                }

            }
        }

        // Runs as soon as the request is issued, without waiting for the server reply.
        handleInteractionCompleted()

    }

    // ** Rating answer listener ******************************************************************
    override fun didSelectRatingAnswer(answer: Int, ratingID: String, onCompleted: () -> Unit) {
        val token = preferences.getUserToken() ?: return

        this.serviceManager.answerRating(
            token,
            channelID,
            broadcaster,
            ratingID,
            answer,
        ) { response, _ ->

            response?.let {
                post(onCompleted)
            }

            // Same flow as polls but without wagers; the rating is stored as its string form.
            if ((response?.answer?.isAnswered == true) && !forceErrorDisplay) {
                ratingAnswers[ratingID] = answer.toString()
                totalAnswers++
                
                val expointsGiven = response!!.answer!!.expoints_given
                val giftPoints = response!!.answer!!.giftPointsGiven

                if ((expointsGiven > 0) || (giftPoints != null)) {

                    val addExpoints = expointsGiven
                    val addGiftpoints: Double = if (giftPoints != null && giftPoints > 0) giftPoints else 0.0

                    totalExpoints += addExpoints
                    level = if (response.answer?.userLevel != null) {
                        UserLevel.parseAsIntUserLevel(response?.answer!!.userLevel) ?: level
                    } else {
                        level
                    }

                    totalCredits += addGiftpoints

                    (context as? android.app.Activity)?.runOnUiThread {
                        (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    }
                }
                
                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.analyticsInfo?.let { i ->
                        this.sendAnalyticsEvent(i, "engage")
                    }
                }

            }
            else {
                val repeated = (response?.answer?.isAnswered == false)

                Log.e(this::class.simpleName, "Failed to answer rating")

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGRatingView)?.showError(repeated)
                }

            }
        }

        handleInteractionCompleted()

    }

    companion object {
        /**
         * A null context gives 0; e.g. 10 dp at density 2.625 is 26.25, rounded to 26 px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            return this?.let {
                val metrics = it.applicationContext.resources.displayMetrics
                (dp * metrics.density).roundToInt()
            } ?: 0
        }

        private val NOTICE_HIDE_DELAY_MS: Long = -1
    }

}
