/*
 * Tests each interaction view on its own, without the overlay: each view is created on a fresh
 * activity, attached to a root frame, configured from the stub channel's streamerInfo and driven
 * by clicks or key events. Listener objects record every call as a string. A single list
 * comparison then checks both the values passed and how many calls happened, which is how the
 * one-answer-only rules are tested.
 */
package com.valnolio.inthegametv.interaction

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.StreamerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageButton
import android.widget.ImageView
import com.valnolio.inthegametv.NoticeInfo
import com.valnolio.inthegametv.network.AnswerDetail
import com.valnolio.inthegametv.network.AnswerTriviaResponseData
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Trivia

@RunWith(RobolectricTestRunner::class)
class SlipsTest {
    /**
     * Parses the stub's channel JSON for each test instance; the polls, predictions, ratings,
     * wikis, products and country list all come from it.
     */
    private val channel: StreamerInfo = Gson().fromJson(stubs.BackendStub.loadChannel()["streamerInfo"], StreamerInfo::class.java)
    /**
     * No backend runs in this class; the environment only supplies base URLs to the views.
     */
    private val environment = ITGEnvironment("http://127.0.0.1:9/userApi", "http://127.0.0.1:9/files", "key", "local", "local")
    /**
     * Shared points info for views that need one; the wager test builds its own.
     */
    private val points = ITGPointsInfo(100.0, 10.0, 1)
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout

    @Before
    fun host() {
        // Creates Picasso's provider so that Picasso.get() has a context before any view loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.get()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(activity)
        activity.setContentView(root)
    }

    /**
     * Attaches the view to the activity's root before it is configured or clicked, and returns it
     * for chaining.
     */
    private fun <T : ViewGroup> show(view: T): T = view.also { root.addView(it) }

    @Test
    fun pollAnswerReachesTheListenerAndShowsResults() {
        val poll = channel.polls!!.first { it.id == "poll-1" }
        val selected = mutableListOf<String>()
        // The poll hands its onComplete to the listener, and the results show only once the test
        // calls it.
        var complete: (() -> Unit)? = null
        val view = show(ITGPollView(activity, false, DesignType.DEFAULT))
        view.listener = object : ITGPollView.PollAnswerListener {
            override fun showNotEnoughPoints() {}
            override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String, wager: Int?, wagerWin: Int?, onComplete: () -> Unit) {
                selected += "$answer/$pollID/$pollType/$wager"; complete = onComplete
            }
            override fun didEndPoll() {}
            override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
        }
        view.configure(poll, null, 15, points, environment, null, null, emptyList())
        val answers = view.findViewById<LinearLayout>(R.id.container).children.toList()
        assertEquals(2, answers.size)
        // Only the first click reaches the listener; the later click on the other answer is not
        // recorded.
        answers[1].findViewById<Button>(R.id.answerButton).performClick()
        answers[0].findViewById<Button>(R.id.answerButton).performClick()
        assertEquals(listOf("Blue team/poll-1/poll/null"), selected)
        // Calling the stored completion shows each answer's count and then its share: 3 of 5 votes
        // is 60.0 percent and 2 of 5 is 40.0.
        complete!!()
        ShadowLooper.idleMainLooper()
        val stats = answers.map { it.findViewById<TextView>(R.id.tvAnswerStats).text.toString() }
        assertEquals(listOf("3 - 60.0%", "2 - 40.0%"), stats)
    }

    /**
     * Records the answer, id, type, wager and potential win; notEnough counts the calls to
     * showNotEnoughPoints.
     */
    private fun pollListener(selected: MutableList<String>, notEnough: MutableList<Unit> = mutableListOf()) = object : ITGPollView.PollAnswerListener {
        override fun showNotEnoughPoints() { notEnough += Unit }
        override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String, wager: Int?, wagerWin: Int?, onComplete: () -> Unit) {
            selected += "$answer/$pollID/$pollType/$wager/$wagerWin"
        }
        override fun didEndPoll() {}
        override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
    }

    @Test
    fun predictionWagerStepsByTenWithinThePoints() {
        val selected = mutableListOf<String>()
        val notEnough = mutableListOf<Unit>()
        val view = show(ITGPollView(activity, false, DesignType.DEFAULT))
        view.listener = pollListener(selected, notEnough)
        // Only 30 points are available; clicking the single prediction's last answer, Blue, opens
        // the wager controls.
        view.configure(channel.predictions!!.single(), null, 20, ITGPointsInfo(30.0, 0.0, 1), environment, null, null, emptyList())
        view.findViewById<LinearLayout>(R.id.container).children.last().findViewById<Button>(R.id.answerButton).performClick()
        val value = view.findViewById<TextView>(R.id.wagerValueButton)
        // The wager starts at 10 and is shown beside a win of three times the wager, here 30.
        assertEquals("10/30", value.text.toString())
        // on TV the remote's up key raises the wager while its value has focus
        ShadowLooper.idleMainLooper()
        // Three up presses: 10 goes to 20 (60), 20 goes to 30 (90), and 40 would exceed the 30
        // points, so the value stays at 30/90 and notEnough fires once.
        repeat(3) { view.receivedKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) }
        assertEquals("30/90", value.text.toString())
        assertEquals(1, notEnough.size)
        // The down arrow steps back to 20/60, and submitting passes 20 as the wager and 60 as the
        // win.
        view.findViewById<ImageButton>(R.id.arrowDownButton).performClick()
        view.findViewById<TextView>(R.id.wagerSubmitButton).performClick()
        assertEquals(listOf("Blue/prediction-1/prediction/20/60"), selected)
    }

    @Test
    fun ratingShowsAtMostFiveOptionsAndSendsTheChosenOne() {
        // Asks for seven options to check that the view caps them at five.
        val rating = channel.ratings!!.single().copy(optionsNumber = "7")
        val chosen = mutableListOf<String>()
        val view = show(ITGRatingView(activity, false, DesignType.DEFAULT))
        view.listener = object : ITGRatingView.RatingAnswerListener {
            override fun didSelectRatingAnswer(answer: Int, ratingID: String, onCompleted: () -> Unit) { chosen += "$answer/$ratingID" }
            override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
        }
        view.configure(rating, null, 15, points, environment, null, null, emptyList())
        val options = view.findViewById<LinearLayout>(R.id.container).children.toList()
        assertEquals(5, options.size)
        // The second option sends 4; the later click on the first option adds nothing to chosen.
        options[1].findViewById<ImageButton>(R.id.answerButton).performClick()
        options[0].findViewById<ImageButton>(R.id.answerButton).performClick()
        assertEquals(listOf("4/rating-1"), chosen)
    }

    @Test
    fun triviaShowsCorrectOrWrongFromTheResult() {
        // The question comes from the stub's trivia-1 entry, which sits outside streamerInfo.
        val question = Gson().fromJson(stubs.BackendStub.loadChannel()["trivia"].asJsonObject["trivia-1"].asJsonObject["question"], com.valnolio.inthegametv.network.TriviaQuestion::class.java)
        // Builds a fresh view for each call, answers by the visible title and feeds in a result
        // with the given correct flag, then returns how many answer rows remain and the result
        // text.
        fun answered(answer: String, correct: Boolean): String {
            val asked = mutableListOf<String>()
            val view = show(ITGTriviaView(activity, false, DesignType.DEFAULT))
            view.listener = object : ITGTriviaView.TriviaAnswerListener {
                // Calls onCompleted at once rather than waiting on a server.
                override fun didSelectTriviaAnswer(answer: String, triviaID: String, onCompleted: () -> Unit) { asked += "$answer/$triviaID"; onCompleted() }
                override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
            }
            view.configure(Trivia(question, null), 20, points, environment, null, null, emptyList())
            val answers = view.findViewById<LinearLayout>(R.id.container).children.filterIsInstance<ITGTriviaAnswerView>().toList()
            answers.first { it.findViewById<TextView>(R.id.tvTitle).text == answer }.findViewById<Button>(R.id.answerButton).performClick()
            assertEquals(listOf("$answer/trivia-1"), asked)
            // Only the correct flag differs between the two cases; the correct case's text shows
            // the award as +30.
            view.didGetAnswerResult(AnswerTriviaResponseData("u1", "trivia-1", answer, AnswerDetail("Eleven", null, null), correct, true, 30.0, 30, 30.0, null, null, null, null))
            val kept = view.findViewById<LinearLayout>(R.id.container).children.filterIsInstance<ITGTriviaAnswerView>().count()
            return "$kept " + view.findViewById<TextView>(R.id.tvResult).text
        }
        // A correct answer leaves one row, and a wrong one leaves two.
        assertEquals("1 Well done!\nCorrect! +30 Great answer!", answered("Eleven", true))
        assertEquals("2 Wrong answer\nBetter luck next time", answered("Nine", false))
    }

    @Test
    fun wikiShowsItsTextWithoutHtml() {
        // Any HTML markup in the stub's wiki content must be stripped from the text that is shown.
        val view = show(ITGWikiView(activity, false))
        view.configure(channel.wikis!!.first(), 10, points, environment.resourceBaseURL, null, null)
        assertEquals("The stadium holds 60,000 fans.", view.findViewById<TextView>(R.id.tvContent).text.toString().trim())
    }

    /**
     * Names each route a buy can take: the personal area, the browser link or a direct SMS.
     */
    private fun productListener(calls: MutableList<String>) = object : ITGProductView.ProductViewListener {
        override fun openPersonalArea(product: Product) { calls += "personal area ${product.id}" }
        override fun onBuyBtnClicked(product: Product) { calls += "browser ${product.id}" }
        override fun didRequestBuySMS(productID: String, countryCode: String, phone: String) { calls += "sms $productID $phone" }
        override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
    }

    @Test
    fun productBuyOpensTheLinkOnMobileAndSendsTheSmsOnTv() {
        val product = channel.products!!.first()
        val calls = mutableListOf<String>()
        // The default UI mode is not television, so the buy click both reports the browser route
        // and starts a VIEW intent.
        show(ITGProductView(activity, false)).apply { listener = productListener(calls); configure(product, null, 15, points, environment.resourceBaseURL, null, null, false) }
            .findViewById<Button>(R.id.buyButton).performClick()
        assertEquals("android.intent.action.VIEW", shadowOf(activity).nextStartedActivity?.action)

        // Switches the UI mode to television for the views created after this point.
        shadowOf(activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // With a saved phone number, the two buy clicks add just one SMS request, carrying that
        // number.
        val saved = show(ITGProductView(activity, false)).apply { listener = productListener(calls); configure(product, "0501234567", 15, points, environment.resourceBaseURL, null, null, false) }
        saved.findViewById<Button>(R.id.buyButton).performClick()
        saved.findViewById<Button>(R.id.buyButton).performClick()
        // Without a phone number, television mode opens the personal area instead.
        show(ITGProductView(activity, false)).apply { listener = productListener(calls); configure(product, null, 15, points, environment.resourceBaseURL, null, null, false) }
            .findViewById<Button>(R.id.buyButton).performClick()
        assertEquals(listOf("browser product-1", "sms product-1 0501234567", "personal area product-1"), calls)
    }

    @Test
    fun eachCloseOptionReachesTheListener() {
        val chosen = mutableListOf<CloseOption>()
        val view = show(ITGCloseOptionsView(activity, false))
        view.listener = object : ITGCloseOptionsView.CloseOptionsListener {
            override fun didSelectCloseOption(option: CloseOption, view: ViewGroup) { chosen += option }
            override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {}
        }
        view.configure(environment.resourceBaseURL, null, null)
        // Clicking every option in turn must report each one once, in the order closeValuesSlip
        // gives.
        view.answerViews.forEach { it.findViewById<Button>(R.id.answerButton).performClick() }
        assertEquals(CloseOption.closeValuesSlip().toList(), chosen)
        assertEquals("This question", view.answerViews.first().findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun userAreaDrawsTheProductLinkAsAQrCode() {
        val view = show(ITGUserAreaView(activity))
        // The product and the viewer id feed the QR image; only the bitmap's width is checked.
        view.configure(channel.products!!.first(), "viewer-7", null, null, environment, null)
        val qr = (view.findViewById<ImageView>(R.id.qrCodeView).drawable as BitmapDrawable).bitmap
        assertEquals(512, qr.width)
    }

    @Test
    fun predictionNoticeShowsTheWinOrTheUsersAnswer() {
        val prediction = channel.predictions!!.single()
        // Builds a notice for the single prediction, won or lost, with the same answers and
        // numbers in both cases, and reads its three rows plus the visibility of llLose.
        fun rows(didWin: Boolean) = show(ITGNotice(activity, false)).apply {
            configure(NoticeInfo(PredictionWin("Blue", 3.0, "prediction-1"), prediction, didWin, "Red", "Blue", 20, 60), null, null, environment.resourceBaseURL)
        }.let { listOf(R.id.tvNoticeRow1, R.id.tvNoticeRow2, R.id.tvAnswerLose).map { id -> it.findViewById<TextView>(id).text.toString() } + it.findViewById<LinearLayout>(R.id.llLose).visibility }
        // A win shows the 60 points and hides the losing row; a loss shows the user's answer, Red,
        // in that row.
        assertEquals(listOf("Well done!", "You won 60 points", "", android.view.View.GONE), rows(true))
        assertEquals(listOf("Wrong answer", "Better luck next time", "Red", android.view.View.VISIBLE), rows(false))
    }

    @Test
    fun personalAreaFiltersCountryCodesAndChecksThePhone() {
        val sent = mutableListOf<String>()
        val view = show(ITGPersonalAreaView(activity))
        view.listener = object : ITGPersonalAreaView.PersonalAreaViewListener {
            override fun closePersonalAreaView(view: ITGPersonalAreaView, fromButton: Boolean) {}
            override fun didRequestBuySMS(productID: String, countryCode: String, phone: String, save: Boolean) { sent += "$productID $countryCode $phone" }
        }
        // There is no saved phone, and the country list comes from the stub channel.
        view.configure(channel.products!!.first(), null, channel.countryList, null, null, environment, null)
        // The first digit goes to the country code and filters the list down to one matching code.
        view.addDigit("4")
        ShadowLooper.idleMainLooper()
        val codes = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvCountryCodes).adapter!!
        assertEquals(1, codes.itemCount)
        view.addDigit("4")
        // Deselecting the country code field sends the digits that follow to the phone number.
        view.findViewById<TextView>(R.id.tvCountryCode).isSelected = false
        "55512".forEach { view.addDigit(it.toString()) }
        // Five digits, 55512, are too few, so send shows the invalid notice and sends nothing.
        view.findViewById<Button>(R.id.buttonSend).performClick()
        assertEquals(android.view.View.VISIBLE, view.findViewById<TextView>(R.id.tvInvalid).visibility)
        "34567".forEach { view.addDigit(it.toString()) }
        // Five more digits make 5551234567, which is sent with country code 44.
        view.findViewById<Button>(R.id.buttonSend).performClick()
        assertEquals(listOf("product-1 44 5551234567"), sent)
    }
}
