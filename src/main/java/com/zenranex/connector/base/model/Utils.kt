/*
 * Provides debug logging under one tag and a lookup of this app's manifest meta-data values as
 * strings.
 */
package com.zenranex.connector.base.model

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

fun ldLog(msg: String) {
    Log.d("LdChannelSDK", msg)
}

fun getMetaData(context: Context, key: String): String {
    var msg = ""
    try {
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA);
        // A missing bundle or key yields "", and non-string values are converted with toString.
        msg = applicationInfo.metaData?.get(key)?.toString() ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return msg
}
