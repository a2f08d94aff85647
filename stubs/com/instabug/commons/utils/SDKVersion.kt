// Stand-in for Instabug's platform version checks.
package com.instabug.commons.utils

import android.os.Build

object SDKVersion {
    fun isAtLeastR30(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
