/*
 * Shared request fields, all defaulting to empty strings, inherited by ConsumeReq.
 */
package com.zenranex.connector.base.model.data.request

open class BaseRequest constructor(
    var version: String = "",
    var method: String = "", // 方法
    var channel: String = "", // 平台类型
    var channelid: String = "", // SDK在平台上对应的ID
) {}
