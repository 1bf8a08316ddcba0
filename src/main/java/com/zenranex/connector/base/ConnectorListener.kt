/*
 * Callbacks through which a connector reports init, login, logout, account switch and payment
 * outcomes to the host game, carrying the channel id or the order id.
 */
package com.zenranex.connector.base

interface ConnectorListener {

    fun onInitSuccess(channel: String)

    fun onLoginSuccess(
        channel: String,
        userId: String,
        session: String,
        ext: Map<String, String>?
    )

    fun onLoginFailed(channel: String, ext: Map<String, String>?)

    fun onLogoutSuccess()

    fun onSwitchAccountSuccess(
        channel: String,
        userId: String,
        session: String,
        ext: Map<String, String>?
    )

    fun onPaySuccess(order: String)

    fun onPayFailed(order: String)

}
