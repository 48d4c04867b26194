/*
 * Immutable snapshot of the sign-in screen; viewState names which form AuthActivity shows, and
 * EMPTY is the blank state with nothing loading.
 */
package com.elsanor.mobifitnessdemo.mvp.viewmodel

import com.elsanor.mobifitnessdemo.api.models.PhoneMask

data class AuthViewModel(
    val viewState: String = "",
    val defaultAuthType: String = "",
    val clubTitle: String = "",
    val isSingleClub: Boolean = false,
    val registrationLink: String = "",
    val rulesAccepted: Boolean = false,
    val rulesLink: String = "",
    val phoneMask: PhoneMask = PhoneMask(),
    val isMaskChanged: Boolean = false,
    val isLoading: Boolean = false
) {
    companion object {
        val EMPTY = AuthViewModel()
    }
}
