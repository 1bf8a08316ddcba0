/*
 * Base for responses: a string code and message, defaulting to code "-1" and a fixed message.
 */
package com.zenranex.connector.base.model.data.response

open class BaseResponse(
    val code: String = "-1",
    val message: String = "网络异常"
) {
    companion object {
        const val SUCCESS = "1"
    }
}
