/*
 * Immutable snapshot of the confirmation screen; DateTime(0) marks a time that was never set,
 * which isZero in the utilities checks.
 */
package com.elsanor.mobifitnessdemo.mvp.viewstate

import org.joda.time.DateTime

data class AuthConfirmViewState(
    val state: String = "",
    val phone: String = "",
    val error: Throwable? = null,
    val codeLength: Int = 6,
    val resendAllowedAt: DateTime = DateTime(0L),
    val link: String = "",
    val linkTime: DateTime = DateTime(0L),
    val telegramBotNavigatedAt: DateTime = DateTime(0L)
) {
    companion object {
        val EMPTY = AuthConfirmViewState()
    }
}
