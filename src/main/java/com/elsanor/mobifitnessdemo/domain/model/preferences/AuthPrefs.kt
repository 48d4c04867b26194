package com.elsanor.mobifitnessdemo.domain.model.preferences

import android.content.SharedPreferences
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes
import com.google.gson.Gson

/**
 * The club's auth types, the selected type and the Telegram bot, each stored with the time it was set.
 */
class AuthPrefs(private val prefs: SharedPreferences) {
    private val gson = Gson()

    val typesUpdatedAt: Long
        get() = prefs.getLong(TYPES_UPDATED_AT, 0L)

    val types: AuthTypes
        get() = gson.fromJson(prefs.getString(TYPES, null), AuthTypes::class.java) ?: AuthTypes()

    fun setTypes(types: AuthTypes) =
        prefs.edit().putString(TYPES, gson.toJson(types)).putLong(TYPES_UPDATED_AT, System.currentTimeMillis()).apply()

    val selectedType: String?
        get() = prefs.getString(SELECTED_TYPE, null)

    val selectedUpdatedAt: Long
        get() = prefs.getLong(SELECTED_UPDATED_AT, 0L)

    fun setSelectedType(type: String) =
        prefs.edit().putString(SELECTED_TYPE, type).putLong(SELECTED_UPDATED_AT, System.currentTimeMillis()).apply()

    val telegramBot: AuthTypes.TelegramBot
        get() = gson.fromJson(prefs.getString(TELEGRAM_BOT, null), AuthTypes.TelegramBot::class.java) ?: AuthTypes.TelegramBot()

    fun setTelegramBot(bot: AuthTypes.TelegramBot) = prefs.edit().putString(TELEGRAM_BOT, gson.toJson(bot)).apply()

    companion object {
        private const val TYPES = "types"
        private const val TYPES_UPDATED_AT = "types_updated_at"
        private const val SELECTED_TYPE = "selected_type"
        private const val SELECTED_UPDATED_AT = "selected_updated_at"
        private const val TELEGRAM_BOT = "telegram_bot"
    }
}

class FranchisePrefs(val loyaltyRulesUrl: String?)

class ClubPrefs(val id: Long)
