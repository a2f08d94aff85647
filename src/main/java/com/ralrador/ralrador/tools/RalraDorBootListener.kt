/*
 * Receives a broadcast, logged as boot, and starts a device scan through the application singleton
 * with the scan action and false as arguments.
 */
package com.ralrador.ralrador.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.ralrador.ralrador.RalraDorApplication

class RalraDorBootListener: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("RalraDorBootListener","On Boot, starting ralrador service")
        RalraDorApplication.getInstance(context)
            .startDeviceScan("com.ralrador.ralrador.action.scan", false)

    }

    companion object
}
