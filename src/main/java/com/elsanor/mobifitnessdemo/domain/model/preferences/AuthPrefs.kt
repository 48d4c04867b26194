/*
 * Stores the auth types, the chosen type and the Telegram bot in SharedPreferences as Gson JSON,
 * writing a timestamp with the types and with the choice to tell how old each is.
 */
package com.elsanor.mobifitnessdemo.domain.model.preferences

import android.content.SharedPreferences
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes
import com.google.gson.Gson

class AuthPrefs(private val prefs: SharedPreferences) {
    private val gson = Gson()

    /**
     * 0 while types were never saved.
     */
    val typesUpdatedAt get() = prefs.getLong("types_updated_at", 0L)

    /**
     * With no stored string, fromJson returns null and an empty AuthTypes is given.
     */
    val types get() = gson.fromJson(prefs.getString("types", null), AuthTypes::class.java) ?: AuthTypes()

    /**
     * apply writes to disk in the background, while reads from the same SharedPreferences see the
     * new value at once.
     */
    fun setTypes(types: AuthTypes) =
        prefs.edit().putString("types", gson.toJson(types)).putLong("types_updated_at", System.currentTimeMillis()).apply()

    val selectedType get() = prefs.getString("selected_type", null)

    val selectedUpdatedAt get() = prefs.getLong("selected_updated_at", 0L)

    fun setSelectedType(type: String) =
        prefs.edit().putString("selected_type", type).putLong("selected_updated_at", System.currentTimeMillis()).apply()

    val telegramBot get() = gson.fromJson(prefs.getString("telegram_bot", null), AuthTypes.TelegramBot::class.java) ?: AuthTypes.TelegramBot()

    fun setTelegramBot(bot: AuthTypes.TelegramBot) = prefs.edit().putString("telegram_bot", gson.toJson(bot)).apply()
}

/**
 * Holds the loyalty rules url read from resources at start.
 */
class FranchisePrefs(val loyaltyRulesUrl: String?)

class ClubPrefs(val id: Long)
