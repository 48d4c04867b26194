package com.elsanor.mobifitnessdemo

import android.content.Context
import com.elsanor.mobifitnessdemo.api.models.Customer
import com.elsanor.mobifitnessdemo.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginLogicTest : AppTest() {
    private val logic get() = app.loginLogic
    private fun selected() = logic.selectedAuthType.toBlocking().first()

    @Test
    fun authTypesAreFilteredAndCachedTwoMinutesPerClub() {
        server.setAuthTypes("1", "sms", "fax", "email")
        assertEquals(listOf("sms", "email"), logic.authTypes.toBlocking().first().types.map { it.id })
        logic.authTypes.toBlocking().first()
        assertEquals(listOf("clubs/1/auth-types"), server.requests)

        Prefs.putString(R.string.pref_default_club_id, "2")
        assertEquals("2", logic.authTypes.toBlocking().first().clubId)
        Prefs.putString(R.string.pref_default_club_id, "1")
        logic.authTypes.toBlocking().first()
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putLong("types_updated_at", 0L).commit()
        // Expired: asked again, and the server's "not modified" keeps the stored list.
        assertEquals(listOf("sms", "email"), logic.authTypes.toBlocking().first().types.map { it.id })
        assertEquals(4, server.requests.size)
    }

    @Test
    fun aSelectionTheClubNoLongerOffersFallsBackToTheFirstType() {
        server.setAuthTypes("1", "email", "sms")
        logic.setSelectedAuthType("sms").toBlocking().first()
        logic.authTypes.toBlocking().first()
        assertEquals("sms", selected().data.id)
        logic.setSelectedAuthType("call").toBlocking().first()
        Prefs.putString(R.string.pref_default_club_id, "2")
        server.setAuthTypes("2", "email", "sms")
        logic.authTypes.toBlocking().first()
        assertEquals("email", selected().data.id)
    }

    @Test
    fun telegramRecoveryGetsABotLinkAndSetsTheDefaultClub() {
        server.setAuthTypes("1", "telegram")
        server.guestClubId = "2"
        logic.authTypes.toBlocking().first()
        logic.recoverAccount("+79001234567").toBlocking().first()
        assertEquals("1", server.guestClubId)
        assertTrue(server.codes.isEmpty())
        assertTrue(selected().telegramBot.link.startsWith("https://t.me/"))
    }

    @Test
    fun aConfirmedNewPhoneIsLoggedInAndRegistered() {
        server.setAuthTypes("1", "sms")
        logic.authTypes.toBlocking().first()
        logic.recoverAccount("+79001234567").toBlocking().first()
        val info = logic.confirmSmsCode(server.codes.keys.single()).toBlocking().first()
        assertTrue(info.isRegistrationNeeded)
        assertTrue(app.accountLogic.isLoggedIn)

        logic.register(info.registrationCard, Customer(info.registrationCard, "Anna")).toBlocking().first()
        assertTrue(server.accounts.getValue("+79001234567").registered)
    }
}
