// Stand-in for Instabug's feature plugin contract: the lifecycle calls the SDK core makes on each plugin.
package com.instabug.commons

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

interface PluginDelegate {
    fun onStart()
    fun onFeatureStart()
    fun onContextReady(context: Context)
    fun onWake()
    fun onContextAvailable(context: Context)
    fun onSdkCoreEvent(sdkCoreEvent: IBGSdkCoreEvent)
}
