/*
 * Adapts the shared connector flow to the MiCommplatform game SDK. After the base init reads the
 * manifest settings, it runs the privacy-agreement and storage-permission steps, then turns SDK
 * login and payment callbacks into server calls and listener events. Login goes from SDK login to
 * ldLogin to onLoginResponse, which reports success to the listener. Payment goes from pay, which
 * keeps the params and asks the server for an order, to onOrderResponse, which starts the SDK
 * payment with that order. payParams is the only state this class itself carries from pay to the
 * later order response.
 */
package com.zenranex.connector

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.zenranex.connector.base.BaseConnector
import com.zenranex.connector.base.ConnectorListener
import com.zenranex.connector.base.model.data.response.BaseResponse
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse
import com.zenranex.connector.base.model.getMetaData
import com.zenranex.connector.base.model.ldLog
import com.zenranex.connector.base.view.AgreeListener
import com.zenranex.map.GameMap
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import kotlin.system.exitProcess

class ZenranexConnector(
    private val activity: Activity,
    private val ldListener: ConnectorListener
) : BaseConnector(activity, "xiaomi") {

    /**
     * Set by pay before the order request so onOrderResponse can read the product price; a second
     * pay before the first response overwrites it.
     */
    private var payParams: Map<String, String>? = null

    override fun init() {
        // The base init must run first, because it fills gameId and channelId from the manifest
        // and initialises SpManager, which readAgreement needs.
        super.init()
        ldListener.onInitSuccess(channelId)
        // For GAME_MT2 the agreement step waits until mt2webViewLoaded is called instead of
        // running here.
        if (gameId != GAME_MT2) {
            showAgreementPermission()
        }
    }

    override fun mt2webViewLoaded() {
        super.mt2webViewLoaded()
        showAgreementPermission()
    }

    override fun onActivityAgreementAgree() {
        super.onActivityAgreementAgree()
        // Reached when the DialogActivity agreement came back with agree; the SDK is told the user
        // agreed before the permission check starts.
        MiCommplatform.getInstance().onUserAgreed(activity)
        checkPermissionActivity()
    }

    private fun showAgreementPermission() {
        // A stored agreement skips the prompt, and the SDK's onUserAgreed is called on each path
        // that continues. GAME_LMZY uses DialogActivity for both agreement and permission, while
        // other games use dialogs.
        if (readAgreement()) {
            MiCommplatform.getInstance().onUserAgreed(activity)
            if (gameId == GAME_LMZY) {
                checkPermissionActivity()
            } else {
                checkPermission()
            }
        } else {
            if (gameId == GAME_LMZY) {
                showAgreementActivity()
            } else {
                showAgreementDialog(object : AgreeListener {
                    override fun onAgree() {
                        MiCommplatform.getInstance().onUserAgreed(activity)
                        checkPermission()
                    }

                    override fun onRefuse() {
                        // Refusing the agreement ends the process at once.
                        exitProcess(0)
                    }
                })
            }
        }
    }

    override fun login() {
        super.login()
        MiCommplatform.getInstance().miLogin(activity) { code, info ->
            ldLog("xiaomi finishLoginProcess code $code")
            // Only code 0 continues; any other code is logged and nothing reaches the listener.
            if (code == 0) {
                val params = HashMap<String, String>()
                params["session"] = info.sessionId
                // The server login receives the SDK session and the miGameAppId manifest value
                // alongside the SDK uid.
                params["appid"] = getMetaData(activity, "miGameAppId")
                ldLogin(info.uid, params)
            }
        }
    }

    override fun pay(params: Map<String, String>) {
        super.pay(params)
        // Kept before the order request because the price is needed again when the order response
        // arrives.
        payParams = params
        ldCreateOrder(params)
    }

    override fun onResume() {
        super.onResume()
        if (gameId == GAME_LMZY) {
            // Reapplied on every resume, and only for GAME_LMZY.
            fullScreen(activity)
        }
    }

    override fun exit() {
        super.exit()
        MiCommplatform.getInstance().miAppExit(activity) { code ->
            ldLog("miAppExit code $code")
            // Only result code 10001 ends the process; any other code leaves the app running.
            if (code == 10001) {
                exitProcess(0)
            }
        }
    }

    override fun onOrderResponse(request: Int, response: OrderResponse) {
        // The base call copies response.order into orderId, so the listener calls below report
        // this order's id.
        super.onOrderResponse(request, response)

        if (response.code == BaseResponse.SUCCESS) {
            val miBuyInfo = MiBuyInfo().apply {
                cpOrderId = response.order
                cpUserInfo = userId
                // The price falls back to "100" when there are no params or no price entry.
                // calculatePrice divides by rate 100, so "600" becomes amount 6 and the fallback
                // becomes 1.
                val price = payParams?.get(GameMap.PRODUCT_PRICE) ?: "100"
                amount = calculatePrice(price)
            }

            MiCommplatform.getInstance().miUniPay(activity, miBuyInfo) { code ->
                ldLog("xiaomi finishPayProcess resultCode $code")
                if (0 == code) {
                    ldListener.onPaySuccess(orderId)
                } else {
                    ldListener.onPayFailed(orderId)
                }
            }

        } else {
            ldListener.onPayFailed(orderId)
        }
    }

    override fun onLoginResponse(request: Int, response: LoginResponse) {
        // The base call stores uid and session first, so the listener receives the server's values
        // rather than the SDK's.
        super.onLoginResponse(request, response)
        if (response.code == BaseResponse.SUCCESS) {
            ldListener.onLoginSuccess(channelId, userId, sessionId, null)
        }
    }

    private fun fullScreen(activity: Activity) {
        //隐藏虚拟按键，并且全屏
        val decorView = activity.window.decorView
        // The layout flags let content sit under the system bars, and the hide flags remove the
        // navigation and status bars. Immersive sticky lets a swipe show them briefly before they
        // hide again.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // 适配刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 on, short-edges mode lets the window extend into a display cutout.
            val lp = activity.window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

}
