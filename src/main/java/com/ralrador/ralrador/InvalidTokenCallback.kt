package com.ralrador.ralrador

/**
 * Callback used by [MainActivity]'s server, forwarding the token state to
 * [MainActivity.handleInvalidToken]
 */
internal class InvalidTokenCallback(private val activity: MainActivity) : (Boolean) -> Unit {
    /**
     * Passes the flag on unchanged; deciding what an invalid token means is left to
     * handleInvalidToken.
     */
    override fun invoke(isInvalid: Boolean) {
        activity.handleInvalidToken(isInvalid)
    }
}
