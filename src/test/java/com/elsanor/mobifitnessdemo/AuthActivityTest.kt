/*
 * Drives the sign-in screen against StubServer under Robolectric, idling the main looper while io
 * threads run. Each test gives club 1 its auth types, takes the activity through its whole
 * lifecycle, and waits until the club title shows and loading has stopped before checking the
 * form.
 */
package com.elsanor.mobifitnessdemo

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import com.elsanor.mobifitnessdemo.services.PushMessagingRegistrationService
import com.elsanor.mobifitnessdemo.ui.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AuthActivityTest : AppTest() {
    private lateinit var activity: AuthActivity

    /**
     * The types are set before the activity starts, since loading begins in onStart.
     */
    private fun start(vararg types: String) {
        server.setAuthTypes("1", *types)
        activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // Both conditions are checked so the test waits for loading to finish, not just for the
        // title.
        waitFor { text(R.id.club_title).isNotEmpty() && !shown(R.id.progress) }
    }

    private fun text(id: Int) = activity.text(id)
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = activity.textView(id).performClick()

    @Test
    fun loadsTheClubAndTheFormOfItsFirstAuthType() {
        start("sms", "email")
        assertEquals("MobiFitness Center", text(R.id.club_title))
        // With sms first, only the phone form shows.
        assertEquals(listOf(true, false, false), listOf(R.id.phone_form, R.id.email_form, R.id.no_variants).map(::shown))
        assertEquals("+7", text(R.id.phone_prefix))
        assertEquals(app.getString(R.string.loyalty_rules_url), text(R.id.rules_link))
        // get_code stays off until the rules box is clicked.
        assertFalse(activity.textView(R.id.get_code).isEnabled)
    }

    @Test
    fun acceptingTheRulesAndAnotherCountryCodeUpdateTheForm() {
        start("sms")
        click(R.id.rules)
        // Entering 375 and firing the done action sends the country code to the presenter.
        activity.textView(R.id.country_code).run { text = "375"; onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // Both changes arrive asynchronously, so the test polls instead of asserting once.
        waitFor { activity.textView(R.id.get_code).isEnabled && text(R.id.phone_prefix) == "+375" }
    }

    @Test
    fun emailLoginSucceedsOnlyWithTheRightPassword() {
        server.addAccount("anna@club.test", "secret")
        start("email")
        click(R.id.rules)
        activity.textView(R.id.email).text = "anna@club.test"
        activity.textView(R.id.password).text = "wrong"
        // login is enabled only once the accepted rules reach the model.
        waitFor { activity.textView(R.id.login).isEnabled }
        click(R.id.login)
        // A wrong password comes back as the server's error text in a toast, through MobiException
        // and onError.
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong login or password" }

        activity.textView(R.id.password).text = "secret"
        click(R.id.login)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A successful login also starts the push registration service.
        assertEquals(PushMessagingRegistrationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun weightAchievementAddsPointsOnlyWhenLoggedIn() {
        start("email")
        // Called before login, so no achievement request should be sent.
        activity.presenter.addPointsForWeightAchievementIfNeeded()
        server.addAccount("anna@club.test", "secret")
        // toBlocking logs in synchronously on the test thread, storing the token.
        app.loginLogic.login("anna@club.test", "secret").toBlocking().first()
        activity.presenter.addPointsForWeightAchievementIfNeeded()
        waitFor { ShadowToast.getTextOfLatestToast() == "+10 points, 10 in all" }
        // Exactly one weight request reached the server, so the call before login sent none.
        assertEquals(1, server.requests.count { it == "account/achievements/weight" })
        // showedToast checks every toast so far, since the points toast came last.
        assertTrue(ShadowToast.showedToast("Achievement: Weight goal reached"))
    }
}
