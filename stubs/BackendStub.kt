// Stand-in for the SDK's backend (the user API, the channel list and the files under
// resourceBaseURL), which can't be had here. A small working server on loopback: it keeps users and
// tokens, records answers once per user, counts poll totals and rating averages, marks trivia from
// the question's correct answer, adds points and credits, settles predictions with their wagers,
// orders the leaderboard by credits, keeps and broadcasts chat messages and records SMS purchase
// requests (no message leaves the machine). Its channel comes from data/channel.json; live events
// go out through PusherStub.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.concurrent.schedule

class BackendStub(private val data: JsonObject = loadChannel()) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val pusher = PusherStub()
    private val timer = Timer("backend-stub-events", true)
    private val info: JsonObject = data.getAsJsonObject("streamerInfo")
    val broadcaster: String = data["broadcaster"].asString
    val channelId: String = info["id"].asString
    val envName: String = data["envName"].asString
    private val users = LinkedHashMap<String, JsonObject>()
    private val answers = HashMap<String, String>()
    val analytics = CopyOnWriteArrayList<JsonObject>()
    val purchases = CopyOnWriteArrayList<Pair<String, String>>()
    val chat = CopyOnWriteArrayList<JsonObject>()
    val port get() = http.address.port
    val apiBaseURL get() = "http://127.0.0.1:$port/userApi"
    val resourceBaseURL get() = "http://127.0.0.1:$port/files"
    val channelsBaseURL get() = "http://127.0.0.1:$port/"

    fun start(): BackendStub {
        http.createContext("/") { exchange ->
            try {
                val (code, body) = route(exchange)
                val bytes = if (body is ByteArray) body else body.toString().toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                e.printStackTrace()
                exchange.sendResponseHeaders(500, -1)
            } finally {
                exchange.close()
            }
        }
        http.start()
        pusher.start()
        // Live events run on their own clock from the first subscription to the channel.
        pusher.onSubscribe = { channel -> if (channel == "CH_$channelId") scheduleLiveEvents() }
        return this
    }

    fun stop() {
        timer.cancel()
        http.stop(0)
        pusher.stop()
    }

    /** The stored user of [token] (tests read what the SDK saved). */
    @Synchronized
    fun user(token: String): JsonObject = users.getValue(token).deepCopy()

    private var scheduled = false

    @Synchronized
    private fun scheduleLiveEvents() {
        if (scheduled) return
        scheduled = true
        for (event in data.getAsJsonArray("liveEvents") ?: JsonArray()) {
            val spec = event.asJsonObject
            timer.schedule((spec["at"].asDouble * 1000).toLong()) { fire(spec) }
        }
    }

    /** Sends one live event of the data file: an injection, a stop, a settlement or a chat line. */
    fun fire(spec: JsonObject) {
        val payload = spec.getAsJsonObject("data")?.deepCopy() ?: JsonObject()
        val event = spec["event"].asString
        if (event.startsWith("inject") && spec.has("ref")) {
            val key = event.removePrefix("inject").lowercase()
            if (key == "quiz") payload.add("id", spec["ref"]) else payload.add(key, find(spec["ref"].asString))
        }
        payload.addProperty("starting_time", System.currentTimeMillis() / 1000)
        when (event) {
            "settle" -> settle(spec["ref"].asString, spec["answer"].asString)
            "stop_poll" -> {
                find(spec["poll"].asString)?.addProperty("status", "closed")
                pusher.send("CH_$channelId", "stop_poll", pollRef(spec["poll"].asString))
            }
            "chatMessage" -> addChat(payload)
            else -> pusher.send("CH_$channelId", event, payload)
        }
    }

    private fun pollRef(id: String) = JsonObject().apply { add("poll", JsonObject().apply { add("_id", JsonObject().apply { addProperty("\$id", id) }) }) }

    private fun find(id: String): JsonObject? = listOf("polls", "predictions", "ratings", "wikis", "products")
        .flatMap { info.getAsJsonArray(it) ?: JsonArray() }.map { it.asJsonObject }.find { it["id"].asString == id }

    /** Settles a prediction: winners get their wager times the answer's odds (or its reward). */
    @Synchronized
    fun settle(pollId: String, correct: String) {
        val poll = find(pollId) ?: return
        poll.addProperty("status", "closed")
        val reward = poll.getAsJsonArray("answers").map { it.asJsonObject }.find { it["answer"].asString == correct }?.get("reward")?.asDouble ?: 0.0
        for (user in users.values) {
            val result = user.getAsJsonObject("predictionsResults")["${pollId}_____$channelId"]?.asJsonObject ?: continue
            result.addProperty("status", "finished")
            if (result["answer"].asString == correct) {
                val wager = result["wager"].asInt
                credit(user, if (wager > 0) wager * reward else reward, 0.0)
            }
        }
        pusher.send("CH_$channelId", "pollWin", pollRef(pollId).apply { addProperty("answer", correct); addProperty("winAmount", reward) })
    }

    private fun credit(user: JsonObject, credits: Double, expoints: Double) {
        user.addProperty("amount_of_credits_won", user["amount_of_credits_won"].asDouble + credits)
        user.addProperty("expirience_points", user["expirience_points"].asDouble + expoints)
        user.addProperty("level", 1 + (user["expirience_points"].asDouble / 100).toInt())
    }

    private fun addChat(message: JsonObject) {
        message.addProperty("id", UUID.randomUUID().toString())
        chat.add(message)
        while (chat.size > 50) chat.removeAt(0)
        pusher.send("CH_$channelId", "chatMessage", message)
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            if (path == "/channels/${broadcaster}__$envName.json") {
                return 200 to JsonArray().apply { add(JsonObject().apply { addProperty("channel", channelId); addProperty("additionalPageSettings", ""); addProperty("urlB64", "") }) }
            }
            if (path.startsWith("/files/")) return file(path)
            return 404 to ""
        }
        val request = requestData(exchange)
        val parts = path.removePrefix("/userApi/").split("/")
        synchronized(this) {
            if (request.has("broadcasterName") && request["broadcasterName"].asString != broadcaster) return 404 to ""
            val user = (request["userToken"]?.asString)?.let { users[it] }
            return when (parts[0] + "/" + parts[1]) {
                "user/register" -> 200 to register(request)
                "user/login_by_token" -> if (user == null) 401 to "" else 200 to user
                "user/update" -> if (user == null) 401 to "" else 200 to update(user, request.getAsJsonObject("userDetails"))
                "user/getAvailableAvatars" -> 200 to data["avatars"]
                "streamer/getInfo" -> if (request["channelId"]?.asString == channelId) 200 to info else 404 to ""
                "trivia/getQuestionById" -> trivia(parts[2])?.let { 200 to question(it, user) } ?: (404 to "")
                "poll/answer_new" -> if (user == null) 401 to "" else answerPoll(user, parts[2], request)
                "rating/answer_new" -> if (user == null) 401 to "" else answerRating(user, parts[2], request["answer"].asInt)
                "trivia/answer" -> if (user == null) 401 to "" else answerTrivia(user, parts[2], request["answer"].asString)
                "chat/getCheers" -> 200 to JsonObject().apply { add("cheers", data["cheers"]) }
                "chat/chatMessage" -> if (user == null) 401 to "" else 200 to JsonObject().apply {
                    val message = request.getAsJsonObject("message")
                    addChat(JsonObject().apply {
                        add("message", message["text"]); add("username", message["userName"])
                        add("userId", message["userId"]); add("avatar", message["avatar"]); addProperty("approved", true)
                    })
                    add("message", message)
                }
                "shop/getProducts" -> 200 to JsonArray().apply {
                    info.getAsJsonArray("products").filter { it.asJsonObject["categoryId"]?.asString == request["categoryId"]?.asString }.forEach { add(it) }
                }
                "shop/buyItem" -> if (user == null) 401 to "" else {
                    val product = find(request["productId"].asString)
                    if (product == null) 200 to JsonObject().apply { addProperty("status", "failed") } else {
                        purchases.add(request["productId"].asString to request["userPhoneNum"].asString)
                        200 to JsonObject().apply { addProperty("status", "success"); add("product", product) }
                    }
                }
                "leaderboard/getLeaders" -> 200 to JsonObject().apply { add(broadcaster, leaders()) }
                "analytics/add" -> {
                    request.getAsJsonArray("events").forEach { analytics.add(it.asJsonObject) }
                    200 to JsonObject().apply { addProperty("status", "success") }
                }
                else -> 404 to ""
            }
        }
    }

    /** The `data` object of the form field `request`, urlencoded or (older generation) multipart. */
    private fun requestData(exchange: HttpExchange): JsonObject {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val json = if (type.startsWith("multipart/")) {
            val boundary = "--" + type.substringAfter("boundary=").trim('"')
            body.split(boundary).first { it.contains("name=\"request\"") }.substringAfter("\r\n\r\n").substringBeforeLast("\r\n")
        } else {
            body.split("&").map { it.split("=", limit = 2) }.first { it[0] == "request" }[1].let { URLDecoder.decode(it, "UTF-8") }
        }
        return JsonParser.parseString(json).asJsonObject.getAsJsonObject("data")
    }

    private fun register(request: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString()
        val user = JsonObject().apply {
            addProperty("id", "user-" + (users.size + 1))
            addProperty("name", request["userInitialName"]?.asString ?: "Viewer ${users.size + 1}")
            addProperty("email", "")
            addProperty("token", token)
            add("userBroadcasterForeignID", request["userBroadcasterForeignID"])
            addProperty("level", 1)
            addProperty("thumbnail", data["avatars"].asJsonArray[0].asJsonObject["thumbnail"].asString)
            listOf("polls", "ratings", "trivias", "predictionsResults").forEach { add(it, JsonObject()) }
            addProperty("amount_of_credits_won", data["startCredits"].asDouble)
            addProperty("expirience_points", 0.0)
        }
        users[token] = user
        return user
    }

    private fun update(user: JsonObject, details: JsonObject): JsonObject {
        listOf("name", "email", "thumbnail", "about").forEach { key -> details[key]?.let { user.add(key, it) } }
        return JsonObject().apply { addProperty("status", 1); add("name", user["name"]); add("email", user["email"]); add("thumbnail", user["thumbnail"]) }
    }

    private fun answerPoll(user: JsonObject, pollId: String, request: JsonObject): Pair<Int, Any> {
        val poll = find(pollId) ?: return 404 to ""
        val answer = request["answer"].asString
        val first = poll["status"].asString == "active" && answers.putIfAbsent("${user["id"].asString}/$pollId", answer) == null
        val chosen = poll.getAsJsonArray("answers").map { it.asJsonObject }.find { it["answer"].asString == answer }
        val wager = request["wager"]?.asInt ?: 0
        var expoints = 0.0
        if (first && chosen != null) {
            chosen.addProperty("totals", chosen["totals"].asInt + 1)
            user.getAsJsonObject("polls").addProperty(pollId, answer)
            expoints = poll["expoints"].asString.toDoubleOrNull() ?: 0.0
            if (poll["questionType"].asString == "prediction") {
                user.getAsJsonObject("predictionsResults").add("${pollId}_____$channelId", JsonObject().apply {
                    addProperty("wager", wager); addProperty("answer", answer); addProperty("status", "pending")
                })
                credit(user, -wager.toDouble(), expoints)
            } else {
                credit(user, chosen["reward"].asDouble, expoints)
            }
        }
        val gift = if (first && chosen != null && poll["questionType"].asString != "prediction") chosen["reward"].asDouble else null
        return 200 to JsonObject().apply { add("answer", answered(user, "questionId", pollId, answer, first && chosen != null, expoints).apply { gift?.let { addProperty("giftPointsGiven", it) } }) }
    }

    private fun answerRating(user: JsonObject, ratingId: String, value: Int): Pair<Int, Any> {
        val rating = find(ratingId) ?: return 404 to ""
        val first = answers.putIfAbsent("${user["id"].asString}/$ratingId", value.toString()) == null
        val expoints = rating["expoints"]?.asString?.toDoubleOrNull() ?: 0.0
        if (first) {
            val people = rating["totalPeople"].asInt + 1
            val points = rating["totalPoints"].asInt + value
            rating.addProperty("totalPeople", people)
            rating.addProperty("totalPoints", points)
            rating.addProperty("averageRate", points.toDouble() / people)
            user.getAsJsonObject("ratings").addProperty(ratingId, value.toString())
            credit(user, 0.0, expoints)
        }
        return 200 to JsonObject().apply { add("answer", answered(user, "ratingId", ratingId, value.toString(), first, expoints)) }
    }

    private fun answerTrivia(user: JsonObject, questionId: String, answer: String): Pair<Int, Any> {
        val trivia = trivia(questionId) ?: return 404 to ""
        val first = answers.putIfAbsent("${user["id"].asString}/$questionId", answer) == null
        val correct = trivia["correct"].asString
        val isCorrect = answer == correct
        val points = if (first && isCorrect) trivia["points"].asInt else 0
        if (first) {
            user.getAsJsonObject("trivias").add(questionId, JsonObject().apply {
                addProperty("answer", answer); addProperty("isCorrect", isCorrect); addProperty("expoints", points)
            })
            credit(user, points.toDouble(), points.toDouble())
        }
        return 200 to JsonObject().apply {
            add("answer", answered(user, "questionId", questionId, answer, first, points.toDouble()).apply {
                add("correctAnswer", JsonObject().apply { addProperty("answer", correct) })
                addProperty("isCorrect", isCorrect)
                addProperty("points", points)
                addProperty("pointsGiven", points.toDouble())
                add("total_points", user["amount_of_credits_won"])
                add("total_expoints", user["expirience_points"])
            })
        }
    }

    private fun answered(user: JsonObject, idKey: String, id: String, answer: String, isAnswered: Boolean, expoints: Double) = JsonObject().apply {
        add("userId", user["id"]); addProperty(idKey, id); addProperty("answer", answer); addProperty("channelId", channelId)
        addProperty("isAnswered", isAnswered); addProperty("expoints_given", if (isAnswered) expoints else 0.0); add("userLevel", JsonObject().apply {
            add("level", user["level"]); addProperty("name", "Level ${user["level"]}")
            addProperty("expoints", user["expirience_points"].asDouble.toString()); addProperty("gift_points", "0")
        })
    }

    private fun trivia(id: String) = data.getAsJsonObject("trivia")[id]?.asJsonObject

    private fun question(trivia: JsonObject, user: JsonObject?) = JsonObject().apply {
        add("question", trivia.getAsJsonObject("question"))
        val previous = user?.getAsJsonObject("trivias")?.get(trivia.getAsJsonObject("question")["id"].asString)?.asJsonObject
        if (previous != null) add("answer", JsonObject().apply {
            addProperty("id", "answer"); add("userId", user["id"]); add("questionId", trivia.getAsJsonObject("question")["id"])
            add("answer", previous["answer"]); add("correctAnswer", JsonObject().apply { add("answer", trivia["correct"]) }); add("isCorrect", previous["isCorrect"])
        })
    }

    private fun leaders() = JsonArray().apply {
        (data.getAsJsonArray("leaders").map { it.asJsonObject } + users.values)
            .sortedByDescending { it["amount_of_credits_won"].asDouble }
            .forEach { add(JsonObject().apply { add("name", it["name"]); addProperty("type", "user"); add("thumbnail", it["thumbnail"]); add("amount_of_credits_won", it["amount_of_credits_won"]) }) }
    }

    /** Files under resourceBaseURL: fonts are the machine's own; any other path is a solid placeholder image. */
    private fun file(path: String): Pair<Int, Any> {
        if (path.endsWith(".ttf") || path.endsWith(".otf")) {
            val font = File(FONT)
            return if (font.isFile) 200 to font.readBytes() else 404 to ""
        }
        if (path.endsWith(SPRITE)) return 200 to sprite()
        return 200 to png(COLOURS[Math.floorMod(path.hashCode(), COLOURS.size)])
    }

    /** The slip timer's sprite: one strip of plain frames, cut as TimerSettings.prepareSlices cuts it (99 px wide, 20 px margins, 110 px high). */
    private fun sprite(frames: Int = 10, frame: Int = 99, margin: Int = 20, height: Int = 110): ByteArray {
        val step = frame + 2 * margin
        return png(margin + frames * step, height) { x ->
            val i = (x - margin) / step
            if (x < margin || (x - margin) % step >= frame || i >= frames) 0x202020 else java.awt.Color.HSBtoRGB(i / frames.toFloat(), 0.7f, 0.9f) and 0xFFFFFF
        }
    }

    companion object {
        const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
        const val SPRITE = "/timer-sprite.png"
        private val COLOURS = intArrayOf(0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00ACC1)

        fun loadChannel(): JsonObject = JsonParser.parseString(
            BackendStub::class.java.getResourceAsStream("/stubs/channel.json")!!.reader().readText()
        ).asJsonObject

        /** A 64 x 64 PNG of one colour. */
        fun png(rgb: Int, size: Int = 64): ByteArray = png(size, size) { rgb }

        /** A PNG whose column x has the colour colourAt(x). */
        fun png(width: Int, height: Int, colourAt: (Int) -> Int): ByteArray {
            val raw = ByteArray(height * (width * 3 + 1))
            for (y in 0 until height) for (x in 0 until width) {
                val i = y * (width * 3 + 1) + 1 + x * 3
                val rgb = colourAt(x)
                raw[i] = (rgb shr 16).toByte(); raw[i + 1] = (rgb shr 8).toByte(); raw[i + 2] = rgb.toByte()
            }
            val deflater = Deflater().apply { setInput(raw); finish() }
            val compressed = ByteArray(raw.size + 64).let { it.copyOf(deflater.deflate(it)) }
            fun chunk(type: String, body: ByteArray): ByteArray {
                val crc = CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt()
                return int(body.size) + type.toByteArray() + body + int(crc)
            }
            val header = int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0)
            return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", compressed) + chunk("IEND", ByteArray(0))
        }

        private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

        /** Starts the stand-ins alone and prints the settings that point the SDK at them. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub().start()
            println("backend stand-in: apiBaseURL=${stub.apiBaseURL} resourceBaseURL=${stub.resourceBaseURL} channelsBaseURL=${stub.channelsBaseURL}")
            println("pusher stand-in: host=127.0.0.1 port=${stub.pusher.port} key=${stub.data["pusherKey"].asString}")
            println("channel: broadcaster=${stub.broadcaster} channelID=${stub.channelId} envName=${stub.envName}; Ctrl-C stops")
            Thread.currentThread().join()
        }
    }
}
