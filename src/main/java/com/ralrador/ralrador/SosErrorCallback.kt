package com.ralrador.ralrador

/**
 * Forwards a failure code to reportDevice as "reported error <code>".
 */
class SosErrorCallback(private val activity: MainActivity) : (Int) -> Unit{

    override fun invoke(code: Int) {
        activity.reportDevice("reported error $code")
    }
}
