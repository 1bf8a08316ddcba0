/*
 * Two-way callback for a user's choice; WebViewDialog fires each one only after dismissing itself.
 */
package com.zenranex.connector.base.view

interface AgreeListener {
    fun onAgree()

    fun onRefuse()
}
