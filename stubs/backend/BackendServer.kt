// Stand-in for the app's backend server: a small local HTTP server that answers the API the app calls.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * API paths answer POST with {"code","message","data"}; GET serves generated icons (img/<name>.png)
 * and tiny game pages (game/<n>.html). "{base}" in the data files becomes [baseUrl].
 */
class BackendServer(private val port: Int = 0) {

    /** One login session; tests may change its statuses between requests. */
    class User(val token: String, val boxId: String) {
        val id: String = (boxId.hashCode().toLong() and 0xffffffffL).toString()
        val nickname: String = "用户" + id.takeLast(4)
        @Volatile var riskStatus: String? = "0"
        @Volatile var riskId: String = randomId()
        @Volatile var memberStatus: Int = 0
    }

    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val config = resource("config.json")
    private val home = resource("home.json")
    private val toolGames = resource("tool_games.json")
    private val users = ConcurrentHashMap<String, User>()
    private val overrides = ConcurrentHashMap<String, JsonObject>()
    private val adLog = CopyOnWriteArrayList<JsonObject>()
    private val behaviorLog = CopyOnWriteArrayList<JsonObject>()
    private val requestLog = CopyOnWriteArrayList<String>()
    private val pngCache = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var boundPort = -1

    val baseUrl: String
        get() {
            check(boundPort >= 0) { "server not started" }
            return "http://127.0.0.1:$boundPort/"
        }
    val adRecords: List<JsonObject> get() = adLog.toList()
    val behaviors: List<JsonObject> get() = behaviorLog.toList()
    val requests: List<String> get() = requestLog.toList()

    fun user(token: String): User? = users[token]

    /** The next request to [path] answers HTTP 200 {"code":code,"message":message,"data":null}. */
    fun failNext(path: String, code: Int, message: String) {
        overrides[path] = envelope(code, message, null)
    }

    /** The next request to [path] answers HTTP 200 {"code":200,"message":"ok","data":null}. */
    fun emptyNext(path: String) {
        overrides[path] = envelope(200, "ok", null)
    }

    @Synchronized
    fun start(): BackendServer {
        if (server != null) return this
        System.setProperty("java.awt.headless", "true")
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { serve(it) }
        http.executor = pool
        http.start()
        boundPort = http.address.port
        server = http
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/")
            requestLog.add(path)
            val method = exchange.requestMethod.uppercase()
            when {
                method == "GET" && IMAGE.matches(path) -> send(exchange, 200, "image/png", png(path))
                method == "GET" && GAME.matches(path) ->
                    send(exchange, 200, "text/html; charset=utf-8", gamePage(path).toByteArray())
                path !in ROUTES -> sendJson(exchange, 404, envelope(404, "not found", null))
                method != "POST" -> sendJson(exchange, 405, envelope(405, "method not allowed", null))
                else -> {
                    val body = readBody(exchange)
                    val (status, reply) = if (body == null) 400 to envelope(400, "bad json", null)
                    else overrides.remove(path)?.let { 200 to it }
                        ?: answer(path, body, exchange.requestHeaders.getFirst("satoken"))
                    sendJson(exchange, status, reply)
                }
            }
        } catch (e: Exception) {
            runCatching { sendJson(exchange, 500, envelope(500, e.toString(), null)) }
        } finally {
            exchange.close()
        }
    }

    /** The HTTP status and the JSON answer of an API [path]. */
    private fun answer(path: String, body: JsonObject, token: String?): Pair<Int, JsonElement> {
        val user = token?.takeIf { it.isNotBlank() }?.let { users[it] }
        if (user == null && path in NEEDS_TOKEN) return 200 to envelope(401, "未登录", null)
        val data: Any? = when (path) {
            "system/getAllConfiguration" -> config
            "login/new/login" -> login(body)
            "user/loginValidAndUmid" ->
                return if (user != null) 200 to obj("valid" to true)
                else 401 to obj("code" to 401, "message" to "token invalid")
            "user/findUserInfo" -> obj(
                "id" to user!!.id, "nickname" to user.nickname, "avatarUrl" to null,
                "riskStatus" to user.riskStatus, "showUserId" to user.id.padStart(8, '0').takeLast(8),
                "deviceVal" to user.boxId,
            )
            "user/balance" -> obj("balance" to "0.00", "data" to obj("memberStatus" to user!!.memberStatus))
            "user/behaviorAdd" -> true.also { behaviorLog.add(body) }
            "system/openApp" -> "ok"
            "home/index" -> {
                val (list, more) = page(home.getAsJsonArray("list"), body)
                obj("notice" to home["notice"], "categoryId" to home["categoryId"], "list" to list, "hasMore" to more)
            }
            "game/listByCategory" -> {
                val known = text(body, "categoryId") == home["categoryId"].asString
                val (list, more) = page(if (known) home.getAsJsonArray("list") else JsonArray(), body)
                obj("list" to list, "hasMore" to more)
            }
            "tool/game/page" -> {
                val all = toolGames.getAsJsonArray("list")
                val (records, more) = page(all, body)
                obj("records" to records, "total" to all.size(), "hasMore" to more)
            }
            "AD/syncAdRecord" -> true.also { adLog.add(body) }
            else -> return 404 to envelope(404, "not found", null)
        }
        return 200 to envelope(200, "ok", data)
    }

    private fun login(body: JsonObject): JsonObject {
        val user = User(randomId(), text(body, "boxId") ?: "")
        users[user.token] = user
        return obj(
            "token" to user.token, "riskId" to user.riskId, "riskStatus" to user.riskStatus,
            "channelId" to text(body, "channel"), "subChannelId" to "0", "umInit" to 0,
        )
    }

    /** Page pageNum (from 1) of pageSize items of [all], and whether more remain after it. */
    private fun page(all: JsonArray, body: JsonObject): Pair<JsonArray, Boolean> {
        val size = number(body, "pageSize", 10).coerceIn(1, 100)
        val num = number(body, "pageNum", 1).coerceAtLeast(1)
        val from = minOf((num - 1).toLong() * size, all.size().toLong()).toInt()
        val to = minOf(all.size(), from + size)
        val out = JsonArray()
        for (i in from until to) out.add(all[i])
        return out to (to < all.size())
    }

    private fun number(body: JsonObject, key: String, default: Int): Int =
        runCatching { body[key].asInt }.getOrDefault(default)

    private fun text(body: JsonObject, key: String): String? =
        body[key]?.takeIf { it.isJsonPrimitive }?.asString

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
        JsonObject().apply { for ((k, v) in pairs) add(k, gson.toJsonTree(v)) }

    private fun envelope(code: Int, message: String, data: Any?): JsonObject =
        obj("code" to code, "message" to message, "data" to data)

    private fun readBody(exchange: HttpExchange): JsonObject? {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (raw.isBlank()) return JsonObject()
        val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull() ?: return null
        return if (parsed.isJsonObject) parsed.asJsonObject else JsonObject()
    }

    private fun sendJson(exchange: HttpExchange, status: Int, json: JsonElement) {
        val text = gson.toJson(json).replace("{base}", baseUrl)
        send(exchange, status, "application/json; charset=utf-8", text.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A solid square whose colour follows the name, so different icons look different. */
    private fun png(name: String): ByteArray = pngCache.computeIfAbsent(name) {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65536f, 0.55f, 0.9f)
        g.fillRect(0, 0, 96, 96)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun gamePage(path: String): String {
        val n = path.removePrefix("game/").removeSuffix(".html")
        return """<!DOCTYPE html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>小游戏 $n</title></head>
<body style="font-family:sans-serif;text-align:center"><h1>小游戏 $n</h1>
<p>得分：<span id="s">0</span></p><button onclick="s.textContent=++k">点我得分</button>
<script>var k=0,s=document.getElementById('s');</script></body></html>
"""
    }

    private fun resource(name: String): JsonObject {
        val stream = BackendServer::class.java.getResourceAsStream("/backend/$name")
            ?: error("missing resource /backend/$name")
        return stream.use { JsonParser.parseReader(it.reader(Charsets.UTF_8)).asJsonObject }
    }

    private companion object {
        val IMAGE = Regex("img/[A-Za-z0-9_-]+\\.png")
        val GAME = Regex("game/[A-Za-z0-9_-]+\\.html")
        val NEEDS_TOKEN = setOf("user/findUserInfo", "user/balance", "system/openApp")
        val ROUTES = NEEDS_TOKEN + setOf(
            "system/getAllConfiguration", "login/new/login", "user/loginValidAndUmid", "user/behaviorAdd",
            "home/index", "game/listByCategory", "tool/game/page", "AD/syncAdRecord",
        )
    }
}

private fun randomId(): String = UUID.randomUUID().toString().replace("-", "")

/** Runs the server on port args[0] (default 8080) until the process is killed. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println(server.baseUrl)
    CountDownLatch(1).await()
}
