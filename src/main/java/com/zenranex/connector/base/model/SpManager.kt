/*
 * Keeps SDK flags, the most recent login string and a per-user list of order maps in the private
 * "ld_sdk" preferences file, with order lists stored as Gson JSON under "<loginUser>_orderInfo".
 * init must run before any other call, because every method reads the lateinit preferences. Saving
 * an order first drops an entry with the same "order" value and then appends, so that order
 * appears once and sits last.
 */
package com.zenranex.connector.base.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SpManager {

    private lateinit var sp: SharedPreferences
    private val gson: Gson = Gson()

    fun init(context: Context) {
        sp = context.getSharedPreferences("ld_sdk", Context.MODE_PRIVATE)
    }

    fun saveBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String): Boolean {
        return sp.getBoolean(key, false)
    }

    fun saveRecentLogin(value: String) {
        sp.edit().putString("recentLogin", value).apply()
    }

    fun getRecentLogin(): String {
        return sp.getString("recentLogin", "") ?: ""
    }

    fun saveOrderInfo(loginUser: String, order: Map<String, String>) {
        val orderInfo = getOrderInfo(loginUser)
        removeOrder(orderInfo, order)
        orderInfo.add(order)
        sp.edit().putString("${loginUser}_orderInfo", gson.toJson(orderInfo)).apply()
    }

    fun getOrderInfo(loginUser: String): MutableList<Map<String, String>> {
        // A missing key reads as "[]", and a parse failure returns an empty list, so callers get a
        // mutable list in both cases.
        val json = sp.getString("${loginUser}_orderInfo", "[]")
        return try {
            gson.fromJson(json, object : TypeToken<ArrayList<Map<String, String>>>() {}.type)
        } catch (e: Exception) {
            ArrayList()
        }
    }

    fun removeOrderInfo(loginUser: String, order: Map<String, String>) {
        val orderInfo = this.getOrderInfo(loginUser).let {
            removeOrder(it, order)
            it
        }
        sp.edit().putString("${loginUser}_orderInfo", gson.toJson(orderInfo)).apply()
    }

    /**
     * Entries match on the "order" value alone. The forEach keeps the last match, so only one
     * entry is removed per call.
     */
    private fun removeOrder(orderInfo: MutableList<Map<String, String>>, order: Map<String, String>) {
        var delete:  Map<String, String>? = null
        orderInfo.forEach {
            if (it["order"] == order["order"]) {
                delete = it
            }
        }
        delete?.let { orderInfo.remove(delete) }
    }
}
