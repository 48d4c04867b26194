/*
 * Request and reply bodies exchanged with the server through Gson; reply fields are nullable
 * because Gson leaves absent fields null.
 */
package com.elsanor.mobifitnessdemo.api.network.json

data class AccountRecoveryJson(val phone: String, val authType: String)

data class AuthTypeJson(val type: String?, val title: String?, val sortOrder: Int?, val codeLength: Int?)

data class ConfirmSmsCodeJson(val code: String)

class AccountUpdateJson(val name: String) {
    /**
     * card has no getter, yet Gson writes the field once setCard has set it and omits it while
     * null.
     */
    private var card: String? = null

    fun setCard(card: String) {
        this.card = card
    }
}

data class TelegramBotJson(val bot: String?, val url: String?)

data class AccessTokenJson(val newAccessToken: String?, val registrationNeeded: Boolean?)
