/*
 * Tests for the app's loginLogic against the stub server: which auth types a club offers, how that
 * list is cached per club and expires, and which type counts as selected. The club comes from the
 * default club preference.
 */
package com.elsanor.mobifitnessdemo

import android.content.Context
import com.elsanor.mobifitnessdemo.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginLogicTest : AppTest() {
    private val logic get() = app.loginLogic
    private fun selected() = logic.selectedAuthType.toBlocking().first()
    private fun typeIds() = logic.authTypes.toBlocking().first().types.map { it.id }

    @Test
    fun authTypesAreFilteredAndCachedTwoMinutesPerClub() {
        server.setAuthTypes("1", "sms", "fax", "email")
        // "fax" is dropped as an unknown type, and the others keep the server's order.
        assertEquals(listOf("sms", "email"), typeIds())
        typeIds()
        // The second call is served from the cache, so only one request is made.
        assertEquals(listOf("clubs/1/auth-types"), server.requests)

        Prefs.putString(R.string.pref_default_club_id, "2")
        assertEquals(emptyList<String>(), typeIds())
        Prefs.putString(R.string.pref_default_club_id, "1")
        typeIds()
        // Writes 0 straight into the "auth" preferences so the cached list looks older than two
        // minutes.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putLong("types_updated_at", 0L).commit()
        // Expired: asked again, and the server's "not modified" keeps the stored list.
        assertEquals(listOf("sms", "email"), typeIds())
        // The first club 1 load, club 2, and the two later club 1 loads; the cached second call
        // adds none.
        assertEquals(4, server.requests.size)
    }

    @Test
    fun theSelectedTypeWinsWhileTheClubOffersIt() {
        server.setAuthTypes("1", "email", "sms")
        // "call" is not offered by club 1, so until "sms" is chosen the first offered type,
        // "email", is selected.
        logic.setSelectedAuthType("call").toBlocking().first()
        typeIds()
        assertEquals("email", selected().data.id)
        logic.setSelectedAuthType("sms").toBlocking().first()
        assertEquals("sms", selected().data.id)
    }
}
