package com.ralrador.ralrador

/**
 * Forwards a success code to reportDevice as "reported success <code>".
 */
class SosSuccessCallback(private val activity: MainActivity ) : (Int) -> Unit{
    override fun invoke(code: Int) {
        activity.reportDevice("reported success $code")
    }

}
