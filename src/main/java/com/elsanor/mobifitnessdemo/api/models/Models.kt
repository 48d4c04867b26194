/*
 * Plain value types for account data; built without arguments, an AddPointsResponse has no
 * achievement text, zero points added and empty account settings.
 */
package com.elsanor.mobifitnessdemo.api.models

import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings

data class AddPointsResponse(
    val achievementText: String? = null,
    val accountSettings: AccountSettings = AccountSettings(),
    val pointsAdded: Int = 0,
    val reachedNewStatus: Boolean = false
)

data class PhoneMask(val phonePrefix: String = "", val mask: String = "")

data class Customer(val card: String, val name: String)
