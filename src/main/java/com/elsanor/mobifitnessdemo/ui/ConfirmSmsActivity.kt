/*
 * Takes the code received for a phone and shows the confirmation progress the presenter reports.
 * Each AuthConfirmViewState from onDataChanged is kept in state, and the click handlers read it,
 * so resend and the bot link act on the latest one. Success finishes with RESULT_OK; errors show
 * toasts.
 */
package com.elsanor.mobifitnessdemo.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.mvp.presenter.ConfirmSmsPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.impl.ConfirmSmsPresenterImpl
import com.elsanor.mobifitnessdemo.mvp.view.ConfirmSmsView
import com.elsanor.mobifitnessdemo.mvp.viewstate.AuthConfirmViewState

/** The confirm-code screen, opened with the phone by the sign-in screen or by the app's deep link. */
class ConfirmSmsActivity : BaseActivity<ConfirmSmsView, ConfirmSmsPresenter>(), ConfirmSmsView {
    /**
     * Until the first onDataChanged, resendAllowedAt is the epoch, so resend is already allowed,
     * and the link is empty.
     */
    var state = AuthConfirmViewState.EMPTY
        private set

    /**
     * An intent without the extra gives an empty phone.
     */
    private val phone get() = intent.getStringExtra(EXTRA_PHONE).orEmpty()

    override fun createPresenter(app: MobiFitnessApplication) = ConfirmSmsPresenterImpl(app.accountLogic, app.loginLogic)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm)
        textView(R.id.send).setOnClickListener { presenter.sendCode(text(R.id.code)) }
        // Clicks before resendAllowedAt are dropped here without reaching the presenter.
        textView(R.id.resend).setOnClickListener { if (state.resendAllowedAt.isBeforeNow) presenter.resendSms(phone) }
        textView(R.id.open_bot).setOnClickListener {
            // The button shows only in the telegram state, whose state is expected to carry the
            // link.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.link)))
            presenter.onTelegramBotNavigated()
        }
        // Runs in onCreate, before attach in onStart, and runs again on the retained presenter
        // after each rotation.
        presenter.loadData(phone)
    }

    override fun onDataChanged(state: AuthConfirmViewState) {
        this.state = state
        // The state's name is the name of its text.
        val message = resources.getIdentifier(state.state, "string", packageName)
        // The phone fills the text's format argument.
        textView(R.id.message).text = if (message == 0) "" else getString(message, state.phone)
        // Typing is capped at the state's code length, 6 by default.
        textView(R.id.code).filters = arrayOf(InputFilter.LengthFilter(state.codeLength))
        // Shows when resend becomes allowed as hours, minutes and seconds in the default time
        // zone.
        textView(R.id.resend).text = getString(R.string.resend, state.resendAllowedAt.toString("HH:mm:ss"))
        show(R.id.open_bot, state.state == "state_form_telegram")
    }

    override fun onRegistrationRequired(card: String) {
        // Uses the phone from the last state, not from the intent.
        textView(R.id.message).text = getString(R.string.registration_required, state.phone, card)
    }

    override fun onConfirmSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onConfirmError() = toast(getString(R.string.confirm_error))

    override fun onGetSmsError() = toast(getString(R.string.sms_error))

    companion object {
        const val EXTRA_PHONE = "phone"
    }
}
