/*
 * Holds a club's sign-in types and chooses which to show: the stored selection while the club
 * still offers it, else the lowest sortOrder.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

data class AuthTypes(val clubId: String = "", val types: List<AuthType> = emptyList()) {

    /** The selected type while the club still offers it, else the one sorted first. */
    fun getPreferredAuthTypeOrNull(selected: String?): AuthType? =
        types.find { it.id == selected } ?: types.minByOrNull { it.sortOrder }

    /**
     * Example: with sms at order 2, email at 1 and selection call, find misses and email wins; a
     * type without an order defaults to Int.MAX_VALUE and sorts last.
     */
    data class AuthType(val id: String = "", val title: String = "", val sortOrder: Int = Int.MAX_VALUE, val codeLength: Int = 6)

    data class SelectedAuthType(val data: AuthType = AuthType(), val updatedAt: Long = 0L, val telegramBot: TelegramBot = TelegramBot())

    data class TelegramBot(val bot: String = "", val link: String = "")

    companion object {
        /**
         * Ids of the sign-in types this app can show.
         */
        val AVAILABLE = setOf("sms", "call", "whats_app", "telegram", "email")
    }
}
