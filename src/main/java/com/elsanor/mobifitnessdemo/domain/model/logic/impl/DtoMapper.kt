/*
 * Maps a Customer to the registration body; only the name is copied, and the card is left unset.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import com.elsanor.mobifitnessdemo.api.models.Customer
import com.elsanor.mobifitnessdemo.api.network.json.AccountUpdateJson

object DtoMapper {
    fun createAccountUpdateJson(customer: Customer) = AccountUpdateJson(customer.name)
}
