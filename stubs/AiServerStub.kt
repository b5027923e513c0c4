/*
 * Stand-in for the AI server, which can't be had here: a small HTTP server on a loopback port that serves
 * POST /functions/v1/ai-deepseek. Without a Bearer token it answers 401; once a token has made as many
 * requests as the quota it was started with, 400 {"error":"INSUFFICIENT_TOKENS"}; otherwise 200 with the last
 * message's content sent back, as JSON, or as text/event-stream lines when the body asks for a stream.
 * The tests and the example start it themselves and point the activity's aiEndpoint extra at it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AiServerStub(private val quota: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val used = ConcurrentHashMap<String, Int>()

    /** The Authorization header and the body of the last request served. */
    @Volatile var lastAuthorization: String? = null
    @Volatile var lastBody: JSONObject? = null

    val endpoint get() = "http://${server.address.hostString}:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        lastAuthorization = exchange.requestHeaders.getFirst("Authorization")
        lastBody = body
        val token = lastAuthorization?.removePrefix("Bearer ")?.trim().orEmpty()
        if (lastAuthorization?.startsWith("Bearer ") != true || token.isEmpty()) {
            return reply(exchange, 401, "application/json", """{"error":"Unauthorized"}""")
        }
        if (used.merge(token, 1, Int::plus)!! > quota) {
            return reply(exchange, 400, "application/json", """{"error":"INSUFFICIENT_TOKENS"}""")
        }
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val content = if (messages.length() > 0) messages.getJSONObject(messages.length() - 1).optString("content") else ""
        if (body.optBoolean("stream")) {
            val chunks = content.split(Regex("(?<= )")).joinToString("") { word ->
                val delta = JSONObject().put("content", word)
                "data: ${JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta)))}\n\n"
            }
            reply(exchange, 200, "text/event-stream", chunks + "data: [DONE]\n\n")
        } else {
            val message = JSONObject().put("role", "assistant").put("content", content)
            reply(exchange, 200, "application/json", JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message))).toString())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/functions/v1/ai-deepseek"
    }
}
