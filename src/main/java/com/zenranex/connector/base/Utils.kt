package com.zenranex.connector.base

import android.util.Log

/**
 * 全局日志打印工具
 * @param msg 要输出的日志，统一使用固定的日志标签
 */
fun connectorLog(msg: String) {
    // Debug level, so filter logcat by this tag for all connector output.
    Log.d("ZenranexConnector", msg)
}
