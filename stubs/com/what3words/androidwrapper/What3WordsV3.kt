// Stand-in for the what3words Android wrapper: the real Java wrapper, sending the app's package, pointed at the setting w3w_url (the backend stand-in on loopback).
package com.what3words.androidwrapper

import android.content.Context

class What3WordsV3(apiKey: String, context: Context) : com.what3words.javawrapper.What3WordsV3(
    apiKey, context.getString(com.ralrador.ralrador.R.string.w3w_url), mapOf(ANDROID_PACKAGE_HEADER to context.packageName)
)
