/*
 * Holds the channel-independent part of a connector: it reads the app's manifest settings, builds
 * the HTTP presenter that talks to the publisher server, and provides the agreement, permission
 * and exit dialogs that channel subclasses combine. init must run before anything else, because it
 * sets gameId, channelId and the presenter and initialises SpManager. Server results come back
 * through the HttpView callbacks, which store userId, sessionId and orderId for later requests and
 * for subclasses. The DialogActivity and runtime-permission flows only finish when the host
 * activity forwards its onActivityResult and onRequestPermissionsResult calls to the methods here.
 */
package com.zenranex.connector.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import com.zenranex.connector.base.model.SpManager
import com.zenranex.connector.base.model.getMetaData
import com.zenranex.connector.base.model.ldLog
import com.zenranex.connector.base.model.data.response.BaseResponse
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse
import com.zenranex.connector.base.presenter.HttpPresenter
import com.zenranex.connector.base.presenter.HttpPresenterImpl
import com.zenranex.connector.base.view.AgreeListener
import com.zenranex.connector.base.view.DialogActivity
import com.zenranex.connector.base.view.HttpView
import com.zenranex.connector.base.view.WebViewDialog
import kotlin.system.exitProcess

open class BaseConnector(private val activity: Activity, private val urlChannel: String) : HttpView {

    companion object {
        const val BASE_URL = "https://api.publisher.example"
        const val BASE_TEST_URL = "https://testapi.publisher.example"
        const val AGREEMENT_URL = "https://sdk.publisher.example/pages/agreements/private.html"
        const val GAME_MT2 = "67"
        const val GAME_LMZY = "147"
        /**
         * These request codes are also passed to DialogActivity as its "type" extra, and
         * onActivityResult uses them to tell the permission flow from the agreement flow.
         */
        const val REQUEST_CODE_PERMISSION = 1100
        const val REQUEST_CODE_AGREEMENT = 2200
    }

    protected val gson: Gson by lazy {
        Gson()
    }

    /**
     * Built on first access; its positive button ends the process.
     */
    protected val exitDialog: AlertDialog by lazy {
        AlertDialog.Builder(activity)
            .setTitle("确定要退出吗?")
            .setPositiveButton("是") { _, _ ->
                exitProcess(0)
            }
            .create()
    }

    /**
     * userId and sessionId stay empty until onLoginResponse, orderId until onOrderResponse, and
     * gameId and channelId until init.
     */
    protected var userId: String = ""
    protected var pushUrl: String = ""
    protected var debug: Boolean = false
    protected var gameId: String = ""
    protected var channelId: String = ""
    protected var sessionId: String = ""
    protected var orderId: String = ""
    private var httpPresenter: HttpPresenter? = null
    /**
     * Divisor used by calculatePrice, and also sent with each createOrder request.
     */
    protected val rate = 100

    protected fun readAgreement(): Boolean {
        // Needs SpManager.init, which runs at the end of init.
        return SpManager.getBoolean("agree")
    }

    protected fun showWebViewDialog(url: String) {
        WebViewDialog(
            activity = activity,
            url = url,
            cancelEnable = false
        ).show()
    }

    protected fun showAgreementDialog(agreeListener: AgreeListener) {
        WebViewDialog(
            activity = activity,
            url = AGREEMENT_URL,
            cancelEnable = true,
            agreeListener = agreeListener
        ).show()
    }

    protected fun showAgreementActivity() {
        showDialogActivity(REQUEST_CODE_AGREEMENT)
    }

    /**
     * Below API 23 permissions are granted at install, so nothing is asked then; only
     * WRITE_EXTERNAL_STORAGE is checked.
     */
    protected fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (result != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog()
            }
        }
    }

    /**
     * Same check as checkPermission, but DialogActivity shows the explanation and the answer
     * returns through onActivityResult.
     */
    protected fun checkPermissionActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (result != PackageManager.PERMISSION_GRANTED) {
                showDialogActivity(REQUEST_CODE_PERMISSION)
            }
        }
    }

    private fun showDialogActivity(requestCode: Int) {
        val intent = Intent(activity, DialogActivity::class.java)
        intent.putExtra("type", requestCode)
        activity.startActivityForResult(intent, requestCode)
        // Zero animation resources make the dialog activity appear without a transition.
        activity.overridePendingTransition(0, 0)
    }

    private fun showPermissionDialog() {
        AlertDialog.Builder(activity)
            .setTitle("为了正常的加载及更新游戏资源，请授予权限")
            .setMessage("读写手机存储的权限")
            .setPositiveButton("确定") { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1001 is the one onRequestPermissionsResult checks, and
                    // onActivityResult requests with the same code.
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1001
                    )
                }
            }
            .setNegativeButton("取消") { _, _ ->
                Toast.makeText(activity, "您未授予此权限，可能无法正常进入游戏", Toast.LENGTH_SHORT).show()
            }
            .create()
            .show()
    }


    open fun init() {
        // debug is true only for the exact manifest value "true".
        debug = getMetaData(activity, "ld_debug") == "true"
        // ld_base_url, when set, replaces both fixed servers (e.g. with a local stand-in).
        val baseUrl = getMetaData(activity, "ld_base_url").ifEmpty {
            if (debug) {
                BASE_TEST_URL
            } else {
                BASE_URL
            }
        }
        val ldVersion = getMetaData(activity, "ld_version")
        gameId = getMetaData(activity, "ld_game_id")
        val ldGameKey = getMetaData(activity, "ld_game_key")
        channelId = getMetaData(activity, "ld_channel_id")
        // With the production server, channel "xiaomi" and game id 147, this gives baseUrl
        // followed by /push/xiaomi/147.
        pushUrl = "$baseUrl/push/$urlChannel/$gameId"
        // The presenter is created only here; before init, ldLogin, ldCreateOrder and
        // ldConsumeOrder do nothing because of the safe calls.
        httpPresenter = HttpPresenterImpl(
            baseUrl,
            ldVersion,
            urlChannel,
            channelId,
            gameId,
            ldGameKey,
            this
        )
        SpManager.init(activity)
    }

    open fun login() {

    }

    open fun wxLogin() {

    }

    open fun pay(params: Map<String, String>) {

    }

    open fun showUserAgreement() {
        showWebViewDialog(AGREEMENT_URL)
    }

    open fun mt2webViewLoaded() {
    }

    protected open fun onActivityAgreementAgree() {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // agree is null when no data came back, and null counts as a refusal below.
        val agree = data?.getBooleanExtra("agree", false)
        when (requestCode) {
            REQUEST_CODE_PERMISSION -> {
                if (agree == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1001
                        )
                    }
                }
            }
            REQUEST_CODE_AGREEMENT -> {
                if (agree == true) {
                    onActivityAgreementAgree()
                } else {
                    // A refusal, or a return without data, ends the process after 100 ms. myLooper
                    // is non-null only on a thread with a looper, such as the main thread.
                    Handler(Looper.myLooper()!!).postDelayed({
                        exitProcess(0)
                    }, 100)
                }
            }
        }
    }

    open fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a denial of request 1001 shows a toast. Grants stay silent, and so do empty
        // results, which Android delivers when the request is interrupted.
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "您拒绝了此权限，可能无法正常进入游戏", Toast.LENGTH_SHORT)
                .show()
        }
    }

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onNewIntent(intent: Intent?) {

    }

    open fun onResume() {

    }

    open fun onPause() {}

    open fun onStart() {}

    open fun onRestart() {}

    open fun onStop() {}

    open fun onDestroy() {}

    open fun logout() {
        ldLog("logout")
    }

    open fun exit() {

    }

    open fun destroy() {
    }

    open fun enterPlatform() {

    }

    open fun createRole(params: Map<String, String>) {

    }

    open fun enterGame(params: Map<String, String>) {

    }

    open fun recordRoleInf(params: Map<String, String>) {

    }

    fun ldLogin(uid: String, map: Map<String, String>) {
        httpPresenter?.login(uid, map)
    }

    protected fun ldCreateOrder(map: Map<String, String>) {
        // Sends the stored userId, so a successful login must come first for it to be non-empty;
        // rate travels with the order.
        httpPresenter?.createOrder(userId, map, rate)
    }

    protected fun ldConsumeOrder(map: Map<String, String>) {
        httpPresenter?.consumeOrder(userId, map)
    }

    override fun onInfoReportResponse(response: BaseResponse) {

    }

    override fun onLoginResponse(request: Int, response: LoginResponse) {
        // Stored whatever response.code is, so subclasses check the code themselves before
        // reporting success.
        userId = response.uid
        sessionId = response.session
    }

    override fun onOrderResponse(request: Int, response: OrderResponse) {
        orderId = response.order
    }

    protected fun calculatePrice(price: String, ratio: Int): Int {
        // Integer division truncates, so "150" with ratio 100 gives 1; a non-integer string such
        // as "1.5" throws NumberFormatException.
        return price.toInt() / ratio
    }

    protected fun calculatePrice(price: String): Int {
        return calculatePrice(price, rate)
    }
}
