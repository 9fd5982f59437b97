/*
 * Runs ITGServiceManager against a local MockWebServer and checks both what it sends and how it
 * reads the answers. The manager's environment points its user API at the server's /userApi path.
 * Each queued MockResponse answers the next request in order, so responses must be enqueued before
 * the calls that consume them. Each test calls a manager method through await, which turns the
 * callback into a returned pair. sentData then takes the recorded request and unpacks its form
 * body for the assertions.
 */
package com.valnolio.inthegametv.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ITGServiceManagerTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own started
     * server, which stop shuts down afterwards.
     */
    private val server = MockWebServer().apply { start() }
    private val manager = ITGServiceManager().apply {
        environment = ITGEnvironment(server.url("/userApi").toString(), server.url("/").toString(), "key", "local", "local")
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Waits up to 10 seconds for the callback. If it never comes, the method returns the initial
     * null to null pair, so a missing callback fails the null-sensitive assertions instead of
     * hanging the test.
     */
    private fun <T> await(call: ((T?, Throwable?) -> Unit) -> Unit): Pair<T?, Throwable?> {
        val latch = CountDownLatch(1)
        var result: Pair<T?, Throwable?> = null to null
        call { value, error -> result = value to error; latch.countDown() }
        // the callbacks come on the main thread, as on a device
        val end = System.currentTimeMillis() + 10_000
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper so the callback can fire; without this the
            // latch would stay at 1 until the timeout.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return result
    }

    /**
     * Expects a body of the form request=<urlencoded JSON>. It decodes that JSON and returns its
     * data object with the request path added under path, so one object carries both for the
     * assertions. takeRequest blocks until a request has arrived.
     */
    private fun sentData(): JSONObject {
        val recorded = server.takeRequest()
        val form = recorded.body.readUtf8()
        assertEquals("request", form.substringBefore('='))
        return JSONObject(URLDecoder.decode(form.substringAfter('='), "UTF-8")).getJSONObject("data").put("path", recorded.path)
    }

    @Test
    fun registerThenGetInfoSendsChannelAndParsesAnswers() {
        server.enqueue(MockResponse().setBody("""{"name":"Viewer","email":"","token":"t1","id":"u1"}"""))
        server.enqueue(MockResponse().setBody("""{"name":"Demo","broadcaster_id":"b1","id":"c1","injections":[],"languages":"{}","countryList":[{"country":"Israel","code":"IL","countryCode":"+972"}],"live":1,"fonts":{"name":"Sans","files":[{"style":"Bold","path":"/fonts/sans.ttf"}]}}"""))

        // Only the first queued response is used here; the channel response waits for
        // getChannelInfo.
        val (user, _) = await<User> { manager.register("demoBroadcaster", "channel1", "foreign1", "Viewer", it) }
        val register = sentData()
        assertEquals("/userApi/user/register", register.getString("path"))
        assertEquals("demoBroadcaster", register.getString("broadcasterName"))
        assertEquals("channel1", register.getString("channelId"))
        assertEquals("t1", user?.token)

        val (info, error) = await<StreamerInfo> { manager.getChannelInfo("channel1", "demoBroadcaster", "en", it) }
        val getInfo = sentData()
        assertEquals("/userApi/streamer/getInfo", getInfo.getString("path"))
        assertEquals("demoBroadcaster", getInfo.getString("broadcasterName"))
        assertEquals("channel1", getInfo.getString("channelId"))
        assertEquals("en", getInfo.getString("language"))
        assertNull(error)
        assertEquals("Demo", info?.name)
        assertEquals(1, info?.live)
        assertEquals("IL", info?.countryList?.single()?.code)
        // the channel's font arrives untyped (a map) and is read in the Font shape
        assertEquals(FontFile("Bold", "/fonts/sans.ttf"), info?.getFontsAsObject()?.files?.single())
    }

    @Test
    fun nonOkAnswerReachesTheErrorSide() {
        // A bare 500 with no body; the test expects no value and the status code as the error's
        // message.
        server.enqueue(MockResponse().setResponseCode(500))
        val (info, error) = await<StreamerInfo> { manager.getChannelInfo("channel1", "demoBroadcaster", null, it) }
        assertNull(info)
        assertEquals("500", error?.message)
    }
}
