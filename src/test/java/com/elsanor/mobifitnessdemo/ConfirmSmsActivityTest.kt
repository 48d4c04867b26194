/*
 * Robolectric tests for the code confirmation screen, run against the inherited stub server. Every
 * test reaches ConfirmSmsActivity the way a user would: open() offers one auth type for club 1,
 * fills AuthActivity's phone form, and replays the intent that form started into a new controller.
 * The tests then check the screen's text, toasts, result and presenter state against what the
 * server recorded: issued codes, accounts and request paths. Resend timing is driven by shifting
 * the Joda clock with DateTimeUtils.
 */
package com.elsanor.mobifitnessdemo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elsanor.mobifitnessdemo.api.models.Customer
import com.elsanor.mobifitnessdemo.ui.AuthActivity
import com.elsanor.mobifitnessdemo.ui.ConfirmSmsActivity
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class ConfirmSmsActivityTest : AppTest() {
    private lateinit var controller: ActivityController<ConfirmSmsActivity>
    /**
     * A getter, not a stored value, so that after controller.recreate() it returns the new
     * activity instance; the recreation test depends on this.
     */
    private val activity get() = controller.get()
    /**
     * The "+7" prefix plus the ten digits typed in open(), as the server receives it and as the
     * screen shows it.
     */
    private val phone = "+79001234567"

    /** Opens the screen from the sign-in screen's phone form. */
    private fun open(type: String) {
        server.setAuthTypes("1", type)
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // The form is only filled once the prefix has loaded.
        waitFor { auth.textView(R.id.phone_prefix).text == "+7" }
        auth.textView(R.id.phone).text = "9001234567"
        auth.textView(R.id.rules).performClick()
        // The get_code button becomes enabled asynchronously once the phone and the rules checkbox
        // are set, so it is waited for rather than clicked at once.
        waitFor { auth.textView(R.id.get_code).isEnabled }
        auth.textView(R.id.get_code).performClick()
        // nextStartedActivity hands over the intent AuthActivity started, so the confirm screen
        // gets the same extras the real flow passes.
        controller = Robolectric.buildActivity(ConfirmSmsActivity::class.java, shadowOf(auth).nextStartedActivity).setup()
        waitFor { activity.state.state.isNotEmpty() }
    }

    private fun text(id: Int) = activity.text(id)
    private fun click(id: Int) = activity.textView(id).performClick()
    private fun send(code: String) {
        activity.textView(R.id.code).text = code
        click(R.id.send)
    }

    @Test
    fun aRightCodeSignsInAndAWrongOneIsRefused() {
        server.addAccount(phone)
        open("sms")
        assertEquals("A code was sent by SMS to $phone", text(R.id.message))
        // single() also asserts that opening the screen issued exactly one code; the stub keys
        // codes by the code itself.
        val code = server.codes.keys.single()
        // Four digits, from the codeLength that setAuthTypes gives every type.
        assertEquals(4, code.length)
        // "x" is not among the codes, so the stub answers 400 without removing anything, and the
        // real code still works afterwards.
        send("x")
        waitFor { ShadowToast.showedToast("Wrong code") }
        send(code)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aPhoneWithNoAccountIsSignedInAndCanRegister() {
        // No account is added, so account/confirm creates an unregistered one with a new card and
        // returns registrationNeeded.
        open("call")
        send(server.codes.keys.single())
        waitFor { text(R.id.message).startsWith("$phone has no account yet") }
        val card = server.accounts.getValue(phone).card
        assertEquals("$phone has no account yet. Your card: $card", text(R.id.message))
        assertTrue(app.accountLogic.isLoggedIn)
        app.loginLogic.register(card, Customer("", "Anna")).toBlocking().first()
        assertTrue(server.accounts.getValue(phone).registered)
    }

    @Test
    fun resendActsOnceItsTimeHasPassedAndReportsAFailure() {
        open("sms")
        // Clicked right after opening, this does nothing: the final count shows only two recovery
        // requests.
        click(R.id.resend)
        // 61 000 ms after opening the resend is allowed, and the stub records a second code.
        DateTimeUtils.setCurrentMillisOffset(61_000)
        click(R.id.resend)
        waitFor { server.codes.size == 2 }
        server.stop()
        // Another 61 s later, the third resend is allowed too, so its failure comes only from the
        // stopped server, which also records no request.
        DateTimeUtils.setCurrentMillisOffset(122_000)
        click(R.id.resend)
        waitFor { ShadowToast.showedToast("The code could not be sent") }
        assertEquals(2, server.requests.count { it == "account/recovery" })
    }

    @Test
    fun theTelegramBotLinkOpensAndTheServerGetsTheDefaultClub() {
        server.guestClubId = "2"
        open("telegram")
        // The preset "2" is replaced, so opening the screen as a guest sent default club 1.
        assertEquals("1", server.guestClubId)
        // The telegram flow asks for no code.
        assertTrue(server.codes.isEmpty())
        assertTrue(activity.state.link.startsWith("https://t.me/"))
        click(R.id.open_bot)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to activity.state.link, opened.action to opened.dataString)
        waitFor { activity.state.telegramBotNavigatedAt.millis > 0 }
    }

    @Test
    fun recreationKeepsTheResendAndBotTimes() {
        open("whats_app")
        // The presenter is called directly, without clicking the bot link.
        activity.presenter.onTelegramBotNavigated()
        waitFor { activity.state.telegramBotNavigatedAt.millis > 0 }
        val before = activity.state
        controller.recreate()
        // The same presenter survives a configuration change, so the state matches and no second
        // code is requested.
        waitFor { activity.state == before }
        assertEquals(1, server.requests.count { it == "account/recovery" })
        // A restored process has a new presenter: it asks for a new code but keeps the bot time.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(ConfirmSmsActivity::class.java, activity.intent).setup(saved).get()
        waitFor { restored.state.telegramBotNavigatedAt == before.telegramBotNavigatedAt }
    }
}
