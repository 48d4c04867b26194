/*
 * Callbacks the sign-in and confirmation presenters use to push state and outcomes to their
 * screens.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import com.elsanor.mobifitnessdemo.mvp.MvpView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel
import com.elsanor.mobifitnessdemo.mvp.viewstate.AuthConfirmViewState

interface AuthView : MvpView {
    fun onDataLoaded(model: AuthViewModel)
    fun onAuthSuccess(isRegistration: Boolean)
}

interface ConfirmSmsView : MvpView {
    fun onDataChanged(state: AuthConfirmViewState)
    /**
     * card appears in the registration message.
     */
    fun onRegistrationRequired(card: String)
    fun onConfirmSuccess()
    fun onConfirmError()
    fun onGetSmsError()
}
