/*
 * Value types for account settings, whose fields default to empty or zero, and for the outcome of
 * confirming a code.
 */
package com.elsanor.mobifitnessdemo.api.models.settings

data class AccountSettings(val card: String = "", val defaultClubId: String = "", val points: Int = 0)

data class ConfirmSmsInfo(val isRegistrationNeeded: Boolean, val registrationCard: String)
