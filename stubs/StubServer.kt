/* Stand-in for the club's server, which can't be had here: an in-memory replacement for the calls ServerApi
 * makes. It prints each code it generates, in place of an SMS. */
package com.elsanor.mobifitnessdemo.stubs

import com.elsanor.mobifitnessdemo.api.MobiException
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(port: Int = 0) {
    class Account(val card: String, val password: String, var registered: Boolean = true) {
        var defaultClubId = "1"
        var points = 0
    }

    val accounts = HashMap<String, Account>() // by email and by phone
    val authTypes = HashMap<String, List<Map<String, Any>>>() // by club id
    val requests = CopyOnWriteArrayList<String>()
    var guestClubId = "1"
    val codes = HashMap<String, String>() // phone by code
    private val tokens = HashMap<String, Account>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { synchronized(this) { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun addAccount(login: String, password: String = "") =
        Account("C" + (100000..999999).random(), password).also { accounts[login] = it }

    fun setAuthTypes(clubId: String, vararg types: String) {
        authTypes[clubId] = types.mapIndexed { i, type -> mapOf("type" to type, "title" to type, "sortOrder" to i, "codeLength" to 4) }
    }

    private fun token(account: Account) = UUID.randomUUID().toString().also { tokens[it] = account }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        requests += path
        val body = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java) ?: emptyMap<String, Any>()
        val account = tokens[exchange.requestHeaders.getFirst("Authorization")]
        val result: Any = try {
            when (path) {
                "login" -> accounts[body["login"]]?.takeIf { it.password == body["password"] }
                        ?.let { mapOf("newAccessToken" to token(it)) } ?: throw MobiException(401, "Wrong login or password")
                "account/recovery" -> {
                    val phone = body["phone"] as String
                    val length = authTypes.values.flatten().find { it["type"] == body["authType"] }?.get("codeLength") as Int? ?: 6
                    val code = (1..length).map { (0..9).random() }.joinToString("")
                    codes[code] = phone
                    println("SMS to $phone: $code")
                    true
                }
                "telegram-bot" -> mapOf("bot" to "club_bot", "url" to "https://t.me/club_bot?start=" + UUID.randomUUID())
                "account/confirm" -> {
                    val phone = codes.remove(body["code"]) ?: throw MobiException(400, "Wrong code")
                    val known = accounts[phone]?.takeIf { it.registered }
                    val found = known ?: addAccount(phone).apply { registered = false }
                    mapOf("newAccessToken" to token(found), "registrationNeeded" to (known == null))
                }
                "account/register" -> (account?.takeIf { it.card == body["card"] } ?: throw MobiException(400, "Unknown card"))
                        .run { registered = true; true }
                "account/settings" -> settings(account)
                "account/default-club" -> {
                    val clubId = (body["clubId"] as Double).toLong().toString()
                    if (account == null) guestClubId = clubId else account.defaultClubId = clubId
                    true
                }
                "account/achievements/weight" -> (account ?: throw MobiException(401, "Not logged in")).run {
                    points += 10
                    mapOf("achievementText" to "Weight goal reached", "accountSettings" to settings(this),
                            "pointsAdded" to 10, "reachedNewStatus" to (points >= 100))
                }
                else -> authTypes[path.removePrefix("clubs/").removeSuffix("/auth-types")].orEmpty()
            }
        } catch (e: MobiException) {
            return reply(exchange, e.code, e.message!!)
        }
        val json = gson.toJson(result)
        val eTag = "\"" + json.hashCode() + "\""
        if (path.startsWith("clubs/")) {
            if (exchange.requestHeaders.getFirst("If-None-Match") == eTag) return reply(exchange, 304, "")
            exchange.responseHeaders.add("ETag", eTag)
        }
        reply(exchange, 200, json)
    }

    private fun settings(account: Account?) = account?.run { mapOf("card" to card, "defaultClubId" to defaultClubId, "points" to points) }
            ?: mapOf("defaultClubId" to guestClubId)

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
