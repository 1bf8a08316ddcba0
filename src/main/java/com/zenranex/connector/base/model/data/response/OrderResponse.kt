/*
 * Order result with a required order string and six nullable token or signature fields; code and
 * message stay at their BaseResponse defaults.
 */
package com.zenranex.connector.base.model.data.response

data class OrderResponse(
    val order: String,
    val purchaseToken: String?,
    val SignUC: String?,
    val game_sign: String?,
    val order_sign: String?,
    val orderInfo: String?,
    val vivoSignature: String?
) : BaseResponse() {

    companion object {
        /**
         * Fills every nullable field with an empty string rather than null, so null checks on a
         * placeholder find none.
         */
        fun create(): OrderResponse {
            return OrderResponse("", "", "", "", "", "", "")
        }
    }
}
