/*
 * AlertDialog that shows a web page with agree and refuse buttons, and builds its content from
 * host-app resources looked up by name. onCreate inflates the layout, finds the views, loads the
 * url and hides the progress bar when a page finishes loading. Agree stores "agree" = true through
 * SpManager and then calls onAgree. Refuse only calls onRefuse, and both buttons dismiss first.
 * With a null activity, onCreate sets up no content.
 */
package com.zenranex.connector.base.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.zenranex.connector.base.model.SpManager

class WebViewDialog(
    private val activity: Activity?,
    private val url: String,
    private val cancelEnable: Boolean,
    private val agreeListener: AgreeListener? = null
) : AlertDialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // With a non-null root, inflate attaches the layout to the new FrameLayout and returns
            // that FrameLayout, which becomes the content view.
            val rootView = LayoutInflater.from(activity)
                .inflate(
                    it.resources.getIdentifier(
                        "zenranex_dialog_web_view",
                        "layout",
                        it.packageName
                    ),
                    FrameLayout(it)
                )
            setContentView(rootView)
            // Views are looked up by name in it.packageName, so these ids must exist in the host
            // app's resources; getIdentifier returns 0 for a missing name.
            val progressBar = findViewById<ProgressBar>(
                it.resources.getIdentifier(
                    "zenranex_pb_user_agreement", "id", it.packageName
                )
            )
            val webView = findViewById<WebView>(
                it.resources.getIdentifier(
                    "zenranex_web_user_agreement", "id", it.packageName
                )
            )
            val btnAgree = findViewById<Button>(
                it.resources.getIdentifier("zenranex_btn_user_agree", "id", it.packageName)
            )
            val btnRefuse = findViewById<Button>(
                it.resources.getIdentifier("zenranex_btn_user_refuse", "id", it.packageName)
            )
            val llBtn = findViewById<RelativeLayout>(
                it.resources.getIdentifier("zenranex_ll_btn", "id", it.packageName)
            )
            // When cancelEnable is false, the button row keeps its layout visibility and the dialog
            // stays cancelable.
            if (cancelEnable) {
                llBtn.visibility = View.VISIBLE
                setCancelable(false)
            }
            webView.loadUrl(url)
            webView.webViewClient = object : WebViewClient() {
                // Runs for each finished page, including later navigations, but only ever sets the
                // bar to GONE.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    progressBar.visibility = View.GONE
                }
            }

            btnAgree.setOnClickListener {
                // Dismissing first means the listener runs after the dialog is already gone.
                dismiss()
                // Only agreeing is saved; refusing writes nothing, so any earlier stored value
                // stays as it was.
                SpManager.saveBoolean("agree", true)
                agreeListener?.onAgree()
            }
            btnRefuse.setOnClickListener {
                dismiss()
                agreeListener?.onRefuse()
            }
        }
    }
}
