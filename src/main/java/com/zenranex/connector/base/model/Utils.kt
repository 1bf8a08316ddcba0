package com.zenranex.connector.base.model

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

fun ldLog(msg: String) {
    Log.d("LdChannelSDK", msg)
}

/**
 * Returns "" when the key or the metadata bundle is absent, or the package lookup fails. Any
 * stored value goes through toString.
 */
fun Context.getMetaData(key: String): String {
    var msg = ""
    try {
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        msg = applicationInfo.metaData?.get(key)?.toString() ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return msg
}
