/*
 * Ignores the resume result it is given, whether success or failure.
 */
package com.ralrador.ralrador

object ResumeStateListener : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) { }
}
