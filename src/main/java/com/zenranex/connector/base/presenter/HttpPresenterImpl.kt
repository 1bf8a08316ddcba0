/*
 * Builds SDK requests for login, order creation and order consumption from the game's key-value
 * data, and sends them all through one generic post. post stamps the version, method name and
 * channel fields onto the request and serializes it once. It then signs exactly that body string,
 * so the sent bytes and the signature always match. Each call runs on its own new thread, so
 * concurrent requests finish in no fixed order.
 */
package com.zenranex.connector.base.presenter

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.zenranex.connector.base.model.data.request.BaseRequest
import com.zenranex.connector.base.model.data.request.ConsumeReq
import com.zenranex.connector.base.model.data.request.CreateOrderReq
import com.zenranex.connector.base.model.data.request.SwitchLoginReq
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse
import com.zenranex.connector.base.model.ldLog
import com.zenranex.connector.base.view.HttpView
import com.zenranex.map.GameMap
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Posts each request as JSON to <baseUrl>/sdk?gameid=<gameId>&sign=<md5 hex of body + game key>
 * off the main thread, and hands the parsed answer to the view on the main thread. A network or
 * parse failure is answered with the response's create() placeholder (code "-1").
 */
class HttpPresenterImpl(
    private val baseUrl: String,
    private val version: String,
    private val channel: String,
    private val channelId: String,
    private val gameId: String,
    private val gameKey: String,
    private val view: HttpView
) : HttpPresenter {

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun login(uid: String, data: Map<String, String>) {
        // A missing appid or session is sent as an empty string, not as null.
        val request = SwitchLoginReq(
            data["appid"] ?: "", data["session"] ?: "", uid, "",
            null, null, null, null, null, null, null
        )
        post(HttpPresenter.loginMethod, request, LoginResponse::class.java, LoginResponse.create()) {
            view.onLoginResponse(HttpPresenter.REQUEST_LOGIN, it)
        }
    }

    override fun createOrder(uid: String, data: Map<String, String>, rate: Int) {
        // A non-numeric price makes toInt throw NumberFormatException on the caller's thread,
        // before any request is sent. A rate of 0 throws ArithmeticException in the same way.
        val price = data[GameMap.PRODUCT_PRICE] ?: "0"
        // Worked example: price "600" with rate 100 gives "<id>_6_cny". Integer division drops the
        // remainder, so price "650" also gives 6.
        val request = CreateOrderReq(
            uid,
            PLAT_ANDROID,
            // p_100_cny: product id, price in yuan (price / rate), currency
            "${data[GameMap.PRODUCT_ID]}_${price.toInt() / rate}_cny",
            data[GameMap.ROLE_GRADE] ?: "",
            data[GameMap.EXT] ?: "",
            "",
            data[GameMap.PRODUCT_COUNT] ?: "1",
            price,
            data[GameMap.SERVER_ID] ?: "",
            data[GameMap.ROLE_ID] ?: "",
            data[GameMap.ROLE_GRADE] ?: "",
            data[GameMap.PRODUCT_NAME],
            data[GameMap.PRODUCT_NAME],
            data[GameMap.PRODUCT_DESC],
            null,
            data[GameMap.ROLE_ID],
            data[GameMap.EXT]
        )
        post(HttpPresenter.createOrderMethod, request, OrderResponse::class.java, OrderResponse.create()) {
            view.onOrderResponse(HttpPresenter.REQUEST_CREATE_ORDER, it)
        }
    }

    override fun consumeOrder(uid: String, data: Map<String, String>) {
        val request = ConsumeReq(
            uid, PLAT_ANDROID, data[GameMap.PRODUCT_ID] ?: "", data[GameMap.ROLE_GRADE] ?: "",
            data[GameMap.EXT] ?: "", "", data["order"] ?: "", data["purchaseToken"],
            null, null, null, null, null, null, null, null, null, null, null, data[GameMap.EXT]
        )
        post(HttpPresenter.consumeMethod, request, OrderResponse::class.java, OrderResponse.create()) {
            view.onOrderResponse(HttpPresenter.REQUEST_CONSUME_ORDER, it)
        }
    }

    private fun <T> post(method: String, request: BaseRequest, type: Class<T>, failed: T, callback: (T) -> Unit) {
        // These fields are set before toJson, so they are part of the signed body. The caller's
        // request object is changed in place.
        request.version = version
        request.method = method
        request.channel = channel
        request.channelid = channelId
        val body = gson.toJson(request)
        Thread {
            val response = try {
                val url = URL("$baseUrl/sdk?gameid=$gameId&sign=${md5(body + gameKey)}")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // HttpURLConnection throws here for an HTTP status of 400 or above, so error
                // statuses also end in the catch. An empty body makes fromJson return null, which
                // falls back to failed too.
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                gson.fromJson(text, type) ?: failed
            } catch (e: Exception) {
                ldLog("request $method failed: $e")
                failed
            }
            mainHandler.post { callback(response) }
        }.start()
    }

    /**
     * Each byte becomes two lowercase hex digits (the byte -1 becomes "ff"), which gives a
     * 32-character string.
     */
    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val PLAT_ANDROID = "2"
        /**
         * The limit applies to connecting and to each read separately, so a whole request can take
         * longer than 10 s.
         */
        private const val TIMEOUT_MS = 10000
    }
}
