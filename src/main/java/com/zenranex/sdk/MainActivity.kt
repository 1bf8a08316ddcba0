/*
 * Runs a game on top of the GBox3 activity: it sets up a fullscreen immersive window, starts
 * GameSDK, then passes GBox3Lib a define string built from the src.cfg asset and the "define"
 * meta-data value. Each lifecycle, activity-result, permission and new-intent callback calls super
 * first and then forwards to GameSDK. The back key is consumed and turned into GameSDK.exit(). In
 * onCreate, GameSDK.onCreate runs before GameSDK.init, and both run before GBox3Lib.defineEve.
 */
package com.zenranex.sdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.android.gbox3.GBox3
import com.android.gbox3.GBox3Lib
import com.zenranex.connector.base.model.getMetaData
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

class MainActivity : GBox3() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lp = window.attributes
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 沉浸式，隐藏虚拟按键
        window.attributes = lp
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
        // Cutout modes exist only from API 28 (P); short-edges lets content extend into the
        // display cutout on the short screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // GameSDK gets the activity and saved state before init() is called.
        GameSDK.onCreate(this, savedInstanceState)
        GameSDK.init()
        // Drops the first 9 characters of src.cfg. An empty result (asset missing, empty or
        // unreadable) or text shorter than 9 characters gives "".
        val src = getSrcCfg(this).drop(9)
        // For example, src "abc" and meta-data "x" give "_APKPACKVERSION=3216;APKSRC=abc;x".
        val define = "_APKPACKVERSION=3216;APKSRC=" + src + ";" + getMetaData(this, "define")
        GBox3Lib.defineEve(define)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any back-key event is consumed by returning true, so the base class never handles it and
        // GameSDK.exit() decides what back does.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            GameSDK.exit()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GameSDK.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        GameSDK.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        GameSDK.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        GameSDK.onResume()
    }

    override fun onPause() {
        super.onPause()
        GameSDK.onPause()
    }

    override fun onStart() {
        super.onStart()
        // The view and GBox3Lib are resumed before GameSDK is told the activity started.
        mView.onResume()
        GBox3Lib.AppResume()
        GameSDK.onStart()
    }

    override fun onRestart() {
        super.onRestart()
        GameSDK.onRestart()
    }

    override fun onStop() {
        super.onStop()
        GameSDK.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        GameSDK.onDestroy()
    }

    /**
     * Reads the whole asset as UTF-8, sizing the buffer from available(); returns "" when the
     * asset is empty or opening or reading throws IOException.
     */
    private fun getSrcCfg(context: Context): String {
        var res = ""
        try {
            val inputStream: InputStream = context.getAssets().open("src.cfg")
            if (inputStream.available() > 0) {
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer, 0, inputStream.available())
                res = String(buffer, StandardCharsets.UTF_8)
            }
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return res
    }
}
