package com.zenranex.connector.base.model.data.request

/**
 * The superclass is built with defaults, so version, method, channel and channelid stay empty
 * until assigned. Nullable fields belong to one payment channel each and may be null for others.
 */
data class ConsumeReq constructor(
    val uid: String, //渠道号_用户标识
    val plattype: String, //平台类型（1、ios 2、android 3、web）
    val product: String, //p为产品ID，s为商品价格，c为货币类型，格式为p_100_cny
    val viplevel: String, //VIP等级ID
    val cpinfo: String, //CP透传信息
    val mac: String, //设备唯一标识符，请参考SDK使用文档获取
    val order: String, //订单号

    //google pay
    val purchaseToken: String?, //消费凭证，用于服务端验证支付情况
    //realme pay: openid、accounttype、openkey、pfkey、pf、zoneid
    val openid: String?,
    val accounttype: String?,
    val openkey: String?,
    val pf: String?,
    val pfkey: String?,
    val zoneid: String?,
    //uc pay: subject、productName、productDesc、extra、ucOrderSign
    val subject: String?,
    val productName: String?,
    val productDesc: String?,
    val ucOrderSign: String?,
    //paypal pay: 卓越用户ID或纯数字用户ID、extra: 担保支付：agreementId
    val playerId: String?,
    val extra: String?,
) : BaseRequest()
