// Stand-in for the what3words Android wrapper: the real Java wrapper, sending the app's package, pointed at this machine (loopback) where no what3words API answers.
package com.what3words.androidwrapper

import android.content.Context

class What3WordsV3(apiKey: String, context: Context) : com.what3words.javawrapper.What3WordsV3(
    apiKey, "http://127.0.0.1:9/v3/", mapOf(ANDROID_PACKAGE_HEADER to context.packageName)
)
