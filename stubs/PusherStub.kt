// Stand-in for Pusher's websocket service, which can't be had here: a small server of the Pusher
// protocol (version 7) on loopback. It answers the connection with pusher:connection_established,
// subscriptions to public channels with pusher_internal:subscription_succeeded and pings with
// pusher:pong, and sends events to the sockets subscribed to a channel. BackendStub uses it for
// the channel's live events.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class PusherStub : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)
    var onSubscribe: (String) -> Unit = {}

    override fun start() {
        isReuseAddr = true
        super.start()
        started.await()
    }

    override fun onStart() = started.countDown()

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
        subscriptions[socket] = ConcurrentHashMap.newKeySet()
        socket.send(message("pusher:connection_established", null, JsonObject().apply {
            addProperty("socket_id", "${socket.hashCode()}.1"); addProperty("activity_timeout", 120)
        }))
    }

    override fun onMessage(socket: WebSocket, text: String) {
        val message = JsonParser.parseString(text).asJsonObject
        when (message["event"].asString) {
            "pusher:ping" -> socket.send(message("pusher:pong", null, JsonObject()))
            "pusher:subscribe" -> {
                val channel = message.getAsJsonObject("data")["channel"].asString
                // Any channel name is subscribed and answered with subscription_succeeded,
                // including private- and presence- channels, since no auth field is checked; the
                // real Pusher service requires a valid auth signature for those and answers a
                // missing or bad one with an error instead.
                subscriptions[socket]?.add(channel)
                socket.send(message("pusher_internal:subscription_succeeded", channel, JsonObject()))
                onSubscribe(channel)
            }
            "pusher:unsubscribe" -> subscriptions[socket]?.remove(message.getAsJsonObject("data")["channel"].asString)
        }
    }

    /** Sends [event] with [data] to every socket subscribed to [channel]. */
    fun send(channel: String, event: String, data: JsonObject) {
        val text = message(event, channel, data)
        subscriptions.filterValues { channel in it }.keys.forEach { it.send(text) }
    }

    // Pusher sends the event data as a JSON string inside the JSON message.
    private fun message(event: String, channel: String?, data: JsonObject) = JsonObject().apply {
        addProperty("event", event)
        channel?.let { addProperty("channel", it) }
        addProperty("data", data.toString())
    }.toString()

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subscriptions.remove(socket)
    }

    override fun onError(socket: WebSocket?, e: Exception) = e.printStackTrace()
}
