/*
 * Robolectric tests that build an ITGSidebar directly, without the overlay, and exercise each of
 * its pages against a local backend. start() registers the viewer "viewer-7" through
 * ITGServiceManager and saves the returned token in ITGPreferences. It then attaches a sidebar to
 * an activity and gives it a SessionInfo and a listener that collects chosen shop products. Each
 * test opens a page with open(), which returns sidebar.current, and reads its rows with rows().
 */
package com.valnolio.inthegametv.menu

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.valnolio.inthegametv.ChatManager
import com.valnolio.inthegametv.ITGPreferences
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.waitFor
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class MenuPagesTest {
    private lateinit var backend: BackendStub
    private lateinit var activity: Activity
    private lateinit var sidebar: ITGSidebar
    private lateinit var user: User
    private val selected = mutableListOf<Product>()

    @Before
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.get()
        backend = BackendStub().start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val environment = ITGEnvironment(backend.apiBaseURL, backend.resourceBaseURL, "key", "local", backend.envName)
        var registered: User? = null
        // The registration callback runs asynchronously, so the test waits until it delivers a
        // user. Its error argument is ignored.
        ITGServiceManager().apply { this.environment = environment }.register(backend.broadcaster, backend.channelId, "viewer-7", "Tal") { u, _ -> registered = u }
        waitFor { registered != null }
        user = registered!!
        ITGPreferences(activity).setUserToken(user.token)
        sidebar = ITGSidebar(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(sidebar) })
        sidebar.sessionInfo = SessionInfo(user, 200.0, backend.channelId, backend.broadcaster, environment, "en")
        sidebar.listener = object : ITGSidebar.SidebarListener {
            override fun didSelectShopProduct(product: Product) { selected += product }
            override fun didSelectCloseOption(option: CloseOption) {}
        }
    }

    @After
    fun stop() = backend.stop()

    private fun open(item: ITGMenuItem): View {
        // Design, font and advertising are all null, and the default auto-close timer of 0 keeps
        // the page open. current is non-null afterwards because display() builds a view for every
        // ITGMenuItem.
        sidebar.display(item, null, null, null)
        ShadowLooper.idleMainLooper()
        return sidebar.current!!
    }

    /**
     * Lists the currently attached children of the page's list. Without an id argument,
     * R.id.recyclerView is used.
     */
    private fun rows(page: View, id: Int = R.id.recyclerView) = page.findViewById<RecyclerView>(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun accountRefusesABadUsernameSavesAGoodOneAndTheChosenAvatar() {
        val page = open(ITGMenuItem.ACCOUNT)
        val name = page.findViewById<EditText>(R.id.etUsername)
        val status = page.findViewById<TextView>(R.id.tvError)
        // "x!" is rejected right after the click with no wait, while "Tal_the_fan" is saved to the
        // backend and confirmed as "Saved".
        name.setText("x!")
        page.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Please enter a valid username", status.text.toString())

        name.setText("Tal_the_fan")
        page.findViewById<Button>(R.id.saveButton).performClick()
        waitFor { status.text.toString() == "Saved" }
        assertEquals("Tal_the_fan", backend.user(user.token)["name"].asString)

        page.findViewById<View>(R.id.avatarButton).performClick()
        waitFor { rows(page).size == 4 }
        // Choosing the third avatar and saving stores "/avatars/cat.png" as the viewer's
        // thumbnail.
        rows(page)[2].performClick()
        page.findViewById<Button>(R.id.pictureSaveButton).performClick()
        waitFor { backend.user(user.token)["thumbnail"].asString == "/avatars/cat.png" }
    }

    @Test
    fun leaderboardListsTheLeadersInOrderOfCredits() {
        val page = open(ITGMenuItem.LEADERBOARD)
        waitFor { rows(page).size == 4 }
        val names = rows(page).map { it.findViewById<TextView>(R.id.tvName).text.toString() }
        // LeaderboardAdapter ranks rows by position, so this checks the order of the list the page
        // hands to it.
        assertEquals(listOf("Dana", "Omer", "Tal", "Noa"), names)
    }

    @Test
    fun shopListsTheProductsAndHandsTheChosenOneOn() {
        // categoryId must be set before opening, because createShopView configures the page only
        // when both sessionInfo and categoryId are present.
        sidebar.categoryId = "merch"
        val page = open(ITGMenuItem.SHOP)
        waitFor { rows(page).size == 2 }
        assertEquals("Team cap", rows(page)[1].findViewById<TextView>(R.id.tvTitle).text.toString())
        // Clicking the second row passes product-2 to the sidebar listener.
        rows(page)[1].performClick()
        assertEquals(listOf("product-2"), selected.map { it.id })
    }

    @Test
    fun chatSendsCheersOnceEveryFourSecondsAndShowsLiveMessages() {
        val chatManager = ChatManager()
        // The chat manager must be set before opening, because createChatView configures the page
        // only when it is present.
        sidebar.chatManager = chatManager
        val page = open(ITGMenuItem.CHAT) as ITGChatView
        waitFor { rows(page, R.id.avatarsView).size == 3 }
        rows(page, R.id.avatarsView)[0].performClick()
        rows(page, R.id.avatarsView)[2].performClick()
        page.actionSend()
        waitFor { backend.chat.size == 1 }
        // The two chosen avatars are sent as one message, in the order they were chosen, joined by
        // a space.
        assertEquals(":clap: :goal:", backend.chat[0]["message"].asString)
        rows(page, R.id.avatarsView)[1].performClick()
        page.actionSend()
        // A second send right after the first is not delivered. The 300 ms pause gives it time to
        // reach the backend if it were.
        Thread.sleep(300)
        assertEquals(1, backend.chat.size)

        chatManager.addMessage(ChatMessage("m1", ":wow:", "Dana", backend.channelId, "seed-1", null, true, null))
        waitFor { rows(page, R.id.messagesView).size == 1 }
        // A message added to the chat manager appears as a row whose name ends with a colon.
        assertEquals("Dana:", rows(page, R.id.messagesView)[0].findViewById<TextView>(R.id.tvName).text.toString())

        // a channel without cheer categories hides their buttons
        page.setupCheerData(emptyList())
        assertEquals(View.GONE, page.findViewById<View>(R.id.categoryButton1).visibility)
    }

    @Test
    fun predictionsListShowsWonLostAndPending() {
        val predictions = Gson().fromJson(BackendStub.loadChannel()["streamerInfo"], StreamerInfo::class.java).predictions!!.single()
        // All three entries share the channel's single prediction. Their last argument, true,
        // false and null, goes with Won, Lost and Pending in the asserted order.
        sidebar.predictionsInfo = listOf(
            PredictionDetails(predictions, PredictionResult(20, "Blue", "finished"), 20, 60, true),
            PredictionDetails(predictions, PredictionResult(20, "Red", "finished"), 20, 40, false),
            PredictionDetails(predictions, PredictionResult(10, "Red", "pending"), 10, 20, null))
        val page = open(ITGMenuItem.PREDICTIONS)
        waitFor { rows(page).size == 3 }
        assertEquals(listOf("Won", "Lost", "Pending"), rows(page).map { it.findViewById<TextView>(R.id.tvResult).text.toString() })
    }
}
