/*
 * Performs the app's HTTP calls against baseUrl and wraps each parsed JSON reply in a
 * ServerResponse. Every public method goes through call, which captures the reply type and puts
 * off request until subscription. request sends the stored access token, an If-None-Match header
 * when the url equals the last one that returned an ETag, and a Gson-encoded body. login writes
 * the returned token into Prefs, so each later request carries it, and every call shares the one
 * ETag slot.
 */
package com.elsanor.mobifitnessdemo.api.network

import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.MobiException
import com.elsanor.mobifitnessdemo.api.models.AddPointsResponse
import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings
import com.elsanor.mobifitnessdemo.api.network.json.AccessTokenJson
import com.elsanor.mobifitnessdemo.api.network.json.AccountRecoveryJson
import com.elsanor.mobifitnessdemo.api.network.json.AccountUpdateJson
import com.elsanor.mobifitnessdemo.api.network.json.AuthTypeJson
import com.elsanor.mobifitnessdemo.api.network.json.ConfirmSmsCodeJson
import com.elsanor.mobifitnessdemo.api.network.json.TelegramBotJson
import com.elsanor.mobifitnessdemo.utils.Prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import rx.Observable

/**
 * isResourceModified is false only for a 304 reply, and then result is null.
 */
class ServerResponse<T>(val isResourceModified: Boolean, val result: T)

/** The club server's HTTP client; each call runs when subscribed. */
class ServerApi(var baseUrl: String) {
    /**
     * One Gson instance encodes request bodies and decodes replies for every call.
     */
    private val gson = Gson()
    // Only the last ETag is kept, with its url: the app stores one club's auth types at a time.
    private var lastETag: Pair<String, String>? = null

    /**
     * A 304 reply for the same club url gives result null with isResourceModified false, leaving
     * the caller to keep what it already has.
     */
    fun getAuthTypes(clubId: String) = call<List<AuthTypeJson>>("GET", "clubs/$clubId/auth-types")

    fun login(login: String, password: String): Observable<Boolean> =
        call<AccessTokenJson>("POST", "login", mapOf("login" to login, "password" to password)).map {
            // A reply without a token, or a 304, stores an empty string, which
            // AccountLogicImpl.isLoggedIn treats as logged out.
            Prefs.putString(R.string.pref_access_token, it.result?.newAccessToken.orEmpty())
            true
        }

    fun recoverAccount(json: AccountRecoveryJson) = call<Any>("POST", "account/recovery", json)

    fun getTelegramBotLink(returnLink: String) = call<TelegramBotJson>("POST", "telegram-bot", mapOf("link" to returnLink))

    fun confirmSms(json: ConfirmSmsCodeJson) = call<AccessTokenJson>("POST", "account/confirm", json)

    fun registerAccount(json: AccountUpdateJson) = call<Any>("POST", "account/register", json).map { true }

    /**
     * The !! throws a NullPointerException into onError when the result is null, as after a 304 or
     * an empty body.
     */
    fun getAccountSettings() = call<AccountSettings>("GET", "account/settings").map { it.result!! }

    fun setDefaultClub(id: Long) = call<Any>("POST", "account/default-club", mapOf("clubId" to id)).map { true }

    fun sendWeightAchievement() = call<AddPointsResponse>("POST", "account/achievements/weight").map { it.result!! }

    /**
     * reified T lets the TypeToken keep the generic argument, such as List<AuthTypeJson>, which
     * Gson needs to build typed list elements.
     */
    private inline fun <reified T> call(method: String, path: String, body: Any? = null): Observable<ServerResponse<T?>> {
        val type = object : TypeToken<T>() {}.type
        // fromCallable opens no connection until subscription and passes any thrown exception,
        // MobiException included, to onError.
        return Observable.fromCallable { request(method, path, body, type) }
    }

    /** HTTP 304 gives a response that is not modified; an error status becomes MobiException. */
    private fun <T> request(method: String, path: String, body: Any?, type: Type): ServerResponse<T?> {
        // Paths have no leading slash, so baseUrl must end with one for the joined url to be well
        // formed.
        val url = baseUrl + path
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The token goes into the header as stored, with no scheme prefix, and is left out while
        // none is stored.
        Prefs.getString(R.string.pref_access_token)?.let { connection.setRequestProperty("Authorization", it) }
        // The tag is offered only for the exact same url, so a reply cached for another club or
        // path is never matched.
        lastETag?.takeIf { it.first == url }?.let { connection.setRequestProperty("If-None-Match", it.second) }
        if (body != null) {
            connection.doOutput = true
            // use closes the writer, which flushes the JSON body before responseCode is read.
            connection.outputStream.writer().use { gson.toJson(body, it) }
        }
        // Reading responseCode sends the request and blocks until the reply's status arrives.
        val status = connection.responseCode
        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) return ServerResponse(false, null)
        // The error body's text becomes the exception message, which BaseActivity.onError shows as
        // a toast, and the status is kept as code.
        if (status >= 400) throw MobiException(status, connection.errorStream.reader().use { it.readText() })
        // The tag is recorded only for a successful reply and replaces the previous one even when
        // the url differs.
        connection.getHeaderField("ETag")?.let { lastETag = url to it }
        // Gson gives null for an empty body, which is why the result type is nullable.
        return ServerResponse(true, connection.inputStream.reader().use { gson.fromJson<T>(it, type) })
    }
}
