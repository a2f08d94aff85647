package com.ralrador.ralrador

/**
 * Ignores the success code it receives and returns without acting.
 */
object SosSuccessNoOp : (Int) -> Unit {
    override fun invoke(code: Int) { }
}
