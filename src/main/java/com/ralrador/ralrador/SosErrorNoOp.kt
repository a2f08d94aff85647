package com.ralrador.ralrador

/**
 * Ignores the error code it receives and returns without acting.
 */
object SosErrorNoOp : (Int) -> Unit {
    override fun invoke(code: Int) { }
}
