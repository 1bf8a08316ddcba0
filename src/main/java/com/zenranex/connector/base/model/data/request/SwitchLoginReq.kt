/*
 * Immutable switch-login request derived from BaseRequest; appid, session, uid and extra are
 * required.
 */
package com.zenranex.connector.base.model.data.request

/**
 * The seven fields after extra are all nullable.
 */
data class SwitchLoginReq(
    val appid: String,
    val session: String,
    val uid: String,
    val extra: String,
    val ssign: String?,
    val level: String?,
    val ts: String?,
    val openid: String?,
    val accounttype: String?,
    val openkey: String?,
    val product_code: String?
) : BaseRequest()
