/*
 * Screen-specific presenter contracts for the sign-in form and the code confirmation screen.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.mvp.Presenter
import com.elsanor.mobifitnessdemo.mvp.view.AuthView
import com.elsanor.mobifitnessdemo.mvp.view.ConfirmSmsView

interface AuthPresenter : Presenter<AuthView> {
    fun loadData()
    /**
     * Gets the checkbox state on each click.
     */
    fun setRuledAccepted(isChecked: Boolean)
    fun setCountryCode(countryCode: String)
    fun login(email: String, password: String)
}

interface ConfirmSmsPresenter : Presenter<ConfirmSmsView> {
    fun loadData(phone: String)
    fun sendCode(smsCode: String)
    fun resendSms(phone: String)
    /**
     * Called right after the bot link has been opened.
     */
    fun onTelegramBotNavigated()
}
