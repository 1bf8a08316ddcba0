/*
 * Contract for login, order creation and order consumption calls, each given a uid and a string
 * parameter map, plus an Int rate for orders; the companion holds request codes 0 to 3 and string
 * method codes.
 */
package com.zenranex.connector.base.presenter

interface HttpPresenter {
    companion object {
        const val REQUEST_LOGIN = 0
        const val REQUEST_SWITCH_ACCOUNT = 1
        const val REQUEST_CREATE_ORDER = 2
        const val REQUEST_CONSUME_ORDER = 3

        const val loginMethod = "201"
        const val createOrderMethod = "202"
        const val consumeMethod = "205"
    }

    fun login(uid: String, data: Map<String, String>)

    fun createOrder(uid: String, data: Map<String, String>, rate: Int)

    fun consumeOrder(uid: String, data: Map<String, String>)
}
