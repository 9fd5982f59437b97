/*
 * Starts ExampleHostActivity on a 960 x 540 dp landscape screen and waits up to 15 seconds for the
 * overlay's first slip. That slip must be the channel's poll. Picasso's provider is set up first
 * so that Picasso.get() has a context. The loop then advances the main looper by the real time
 * elapsed, so video time and overlay timers move together.
 */
package example

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.ITGPollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ExampleHostTest {
    @Test
    fun theHostLoadsTheChannelAndShowsTheFirstClocksPoll() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.get()
        val controller = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        val host = controller.get()
        val end = System.currentTimeMillis() + 15_000
        fun slip() = host.overlay.findViewById<LinearLayout>(R.id.container).children.firstOrNull()
        var last = System.currentTimeMillis()
        while (slip() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // the video's clock (the main looper's) keeps pace with the overlay's real-time timers
            val now = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
            last = now
        }
        // If no slip appeared before the deadline, slip() is null and this cast throws.
        val poll = slip() as ITGPollView
        assertEquals("Who plays better tonight?", poll.findViewById<TextView>(R.id.tvQuestion).text.toString())
        // The poll is expected at 3.5 to 7 seconds of video time. Its view must also have reached
        // the backend stub as a Polls analytics event.
        assertTrue(host.videoTimeMs in 3_500..7_000)
        assertTrue(host.backend.analytics.any { it["module"].asString == "Polls" && it["eventType"].asString == "view" })
        controller.pause().stop().destroy()
    }
}
