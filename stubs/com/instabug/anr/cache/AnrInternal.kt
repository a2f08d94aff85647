// Stand-in for Instabug's ANR incident store: keeps the incidents it is given.
package com.instabug.anr.cache

import com.instabug.anr.model.BgAnr

object AnrInternal {

    private val incidents = mutableListOf<BgAnr>()

    @JvmStatic
    @Synchronized
    fun store(anr: BgAnr) {
        incidents += anr
    }

    @JvmStatic
    @Synchronized
    fun getStored(): List<BgAnr> = incidents.toList()
}
