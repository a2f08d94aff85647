package com.ralrador.ralrador

/**
 * A no-op callback for [com.ralrador.ralrador.tools.RalraDorDevice.writeReset].
 */
internal object SosAlertIntNoop : (Int) -> Unit {
    /**
     * Ignores the value writeReset reports.
     */
    override fun invoke(value: Int) {}
}
