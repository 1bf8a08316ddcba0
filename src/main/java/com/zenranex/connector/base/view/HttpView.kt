/*
 * Receives network results: login and order responses come with an Int request code, info report
 * responses with none.
 */
package com.zenranex.connector.base.view

import com.zenranex.connector.base.model.data.response.BaseResponse
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse

interface HttpView {

    fun onLoginResponse(request: Int, response: LoginResponse)

    fun onOrderResponse(request: Int, response: OrderResponse)

    fun onInfoReportResponse(response: BaseResponse)
}
