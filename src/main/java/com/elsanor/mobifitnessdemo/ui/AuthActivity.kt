/*
 * Shows the sign-in form and forwards user input to its presenter, which answers through
 * onDataLoaded with a whole AuthViewModel each time. The screen redraws every field from that
 * model, so it keeps no state of its own beyond widget contents. The phone path opens
 * ConfirmSmsActivity with the full number; the email path logs in here and finishes with RESULT_OK
 * on success.
 */
package com.elsanor.mobifitnessdemo.ui

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.mvp.presenter.AuthPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.impl.AuthPresenterImpl
import com.elsanor.mobifitnessdemo.mvp.view.AuthView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel

/** The sign-in screen: the app's launcher. */
class AuthActivity : BaseActivity<AuthView, AuthPresenter>(), AuthView {

    override fun createPresenter(app: MobiFitnessApplication) =
        AuthPresenterImpl(app.accountLogic, app.franchisePrefs, app.loginLogic, app.clubLogic, app.countryLogic)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // The code is sent when the keyboard action fires, not on each keystroke.
        textView(R.id.country_code).setOnEditorActionListener { v, _, _ ->
            presenter.setCountryCode(v.text.toString())
            // Returning false lets the TextView carry on with its default handling of the action.
            false
        }
        // A click, not a change: a model shown late must not pass its old value back.
        findViewById<CheckBox>(R.id.rules).setOnClickListener { presenter.setRuledAccepted((it as CheckBox).isChecked) }
        textView(R.id.get_code).setOnClickListener {
            // The shown prefix and the typed number are joined, e.g. +7 and 9001234567 give
            // +79001234567.
            val phone = text(R.id.phone_prefix) + text(R.id.phone)
            startActivity(Intent(this, ConfirmSmsActivity::class.java).putExtra(ConfirmSmsActivity.EXTRA_PHONE, phone))
        }
        // The raw email and password go to the presenter unchecked.
        textView(R.id.login).setOnClickListener { presenter.login(text(R.id.email), text(R.id.password)) }
    }

    /** Attaching a fresh screen empties the model, so each start loads it. */
    override fun onStart() {
        super.onStart()
        presenter.loadData()
    }

    /**
     * Blank text also hides the view, so an empty title or link takes no space.
     */
    private fun setText(id: Int, text: String) {
        textView(id).text = text
        show(id, text.isNotBlank())
    }

    override fun onDataLoaded(model: AuthViewModel) {
        setText(R.id.club_title, model.clubTitle)
        show(R.id.progress, model.isLoading)
        // Any of the four phone states shows the one phone form; an unknown state shows none of
        // the three forms.
        show(R.id.phone_form, model.viewState in PHONE_STATES)
        show(R.id.email_form, model.viewState == "state_form_email")
        show(R.id.no_variants, model.viewState == "state_no_variants")
        setText(R.id.phone_prefix, model.phoneMask.phonePrefix)
        textView(R.id.phone).hint = model.phoneMask.mask
        // Setting isChecked fires no click, so the model does not call setRuledAccepted back.
        findViewById<CheckBox>(R.id.rules).isChecked = model.rulesAccepted
        show(R.id.rules, model.rulesLink.isNotBlank())
        setText(R.id.rules_link, model.rulesLink)
        setText(R.id.registration_link, model.registrationLink)
        // The buttons act only while the rules are accepted.
        textView(R.id.get_code).isEnabled = model.rulesAccepted
        textView(R.id.login).isEnabled = model.rulesAccepted
    }

    override fun onAuthSuccess(isRegistration: Boolean) {
        // isRegistration does not change the outcome; both cases finish with RESULT_OK.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Only these four values count as phone forms; another phone type needs its state listed
         * here.
         */
        private val PHONE_STATES = setOf("state_form_sms", "state_form_call", "state_form_whatsapp", "state_form_telegram")
    }
}
