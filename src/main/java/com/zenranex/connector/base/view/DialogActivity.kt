/*
 * Shows a consent prompt and returns the user's choice to the caller. The int extra "type" picks
 * the prompt: a value equal to BaseConnector.REQUEST_CODE_PERMISSION shows a storage permission
 * AlertDialog. Any other value, including a missing extra read as 0, shows the privacy page in a
 * WebViewDialog. Every path ends in finishResult.
 */
package com.zenranex.connector.base.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.zenranex.connector.base.BaseConnector

class DialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getIntExtra("type", 0) == BaseConnector.REQUEST_CODE_PERMISSION) {
            AlertDialog.Builder(this)
                .setTitle("为了正常的加载及更新游戏资源，请授予权限")
                .setMessage("读写手机存储的权限")
                .setPositiveButton("确定") { _, _ ->
                    finishResult(true)
                }
                .setNegativeButton("取消") { _, _ ->
                    Toast.makeText(this, "您未授予此权限，可能无法正常进入游戏", Toast.LENGTH_SHORT)
                        .show()
                    finishResult(false)
                }
                .setCancelable(false)
                .create()
                .show()
        } else {
            // Passing true makes the agree and refuse row visible and the dialog non-cancelable,
            // so only those buttons can end it.
            WebViewDialog(
                this@DialogActivity,
                "https://sdk.vendor.example/pages/agreements/private.html",
                true,
                object : AgreeListener {
                    override fun onAgree() {
                        finishResult(true)
                    }

                    override fun onRefuse() {
                        finishResult(false)
                    }
                }).show()
        }
    }

    private fun finishResult(agree: Boolean) {
        val intent = Intent()
        intent.putExtra("agree", agree)
        // The result code is RESULT_CANCELED for both choices, so callers must read the "agree"
        // extra to tell them apart.
        setResult(RESULT_CANCELED, intent)
        finish()
        // Called after finish to suppress the exit animation.
        overridePendingTransition(0, 0)
    }
}
