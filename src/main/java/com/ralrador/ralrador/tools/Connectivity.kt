package com.ralrador.ralrador.tools

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network.
 */
object Connectivity {
    @Suppress("DEPRECATION") // still answers on every API level the app runs on
    fun isConnected(context: Context): Boolean {
        // A missing connectivity service gives false rather than a crash.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // With no active network, null compares as not true, so the answer is false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
