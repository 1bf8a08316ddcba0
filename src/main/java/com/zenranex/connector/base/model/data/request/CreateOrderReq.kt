/*
 * Immutable order-creation request derived from BaseRequest, with count and amount kept as strings
 * rather than numbers.
 */
package com.zenranex.connector.base.model.data.request

/**
 * The first eleven fields are required; the last six are nullable and may be left unset.
 */
data class CreateOrderReq(
    val uid: String,
    val plattype: String,
    val product: String,
    val viplevel: String,      //  vip等级
    val cpinfo: String,
    val mac: String,
    val count: String,
    val amount: String,
    val serverid: String,
    val roleid: String,
    val level: String,
    val subject: String?,
    val productName: String?,
    val productDesc: String?,
    val ucOrderSign: String?,  // UC币充值，游戏服务端生成订单的签名字符串
    val playerId: String?,     // 云灶充值，游戏角色id
    val extra: String?
) : BaseRequest()
