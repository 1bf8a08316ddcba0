/*
 * Login result of five string fields; code and message always keep their BaseResponse defaults,
 * because the superclass is called with no arguments.
 */
package com.zenranex.connector.base.model.data.response

data class LoginResponse(
    val uid: String,
    val session: String,
    val identity: String,
    val idnum: String,
    val age: String
) : BaseResponse() {

    companion object {
        /**
         * Returns a placeholder with every field empty; as a data class, its equals and toString
         * cover only these five fields.
         */
        fun create(): LoginResponse {
            return LoginResponse("", "", "", "", "")
        }
    }
}
