/*
 * Drives the code confirmation screen by keeping an AuthConfirmViewState in a BehaviorSubject that
 * the attached view observes, while login calls change it. loadData reads the selected auth type,
 * resends the code through recoverAccount only when that type differs from the stored one, and
 * then writes the form state, code length, resend time and bot link into the subject. sendCode and
 * resendSms both return early while a confirmation subscription is still live. The resend and
 * bot-navigation times are saved to and restored from a Bundle as epoch millis.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter.impl

import android.os.Bundle
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes.SelectedAuthType
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes.TelegramBot
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.LoginLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.handleThreads
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.update
import com.elsanor.mobifitnessdemo.mvp.BaseBlockingPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.ConfirmSmsPresenter
import com.elsanor.mobifitnessdemo.mvp.view.ConfirmSmsView
import com.elsanor.mobifitnessdemo.mvp.viewstate.AuthConfirmViewState
import com.elsanor.mobifitnessdemo.utils.getLongOrNull
import com.elsanor.mobifitnessdemo.utils.isZero
import org.joda.time.DateTime
import rx.Observable
import rx.Subscription
import rx.subjects.BehaviorSubject

class ConfirmSmsPresenterImpl(
        accountLogic: AccountLogic,
        private val loginLogic: LoginLogic
): BaseBlockingPresenter<ConfirmSmsView>(accountLogic),
        ConfirmSmsPresenter {

    /**
     * The subject replays its latest state to each new subscriber, so a view that attaches again
     * gets the current screen at once.
     */
    private val viewStateSubject = BehaviorSubject.create(AuthConfirmViewState.EMPTY)
    private var viewStateSubscription: Subscription? = null
    private var confirmSubscription: Subscription? = null
    private var phone = ""
    private var selectedType: SelectedAuthType = SelectedAuthType()
    /**
     * Epoch zero marks an unset time, which isZero detects in updateViewState.
     */
    private var resendAllowedAt = DateTime(0L) //время, в которое разрешено повторно отправить смс
    private var telegramBotNavigatedAt = DateTime(0L) //время, в которое произошел переход на телеграм бот

    override fun loadData(phone: String) {
        // Resets to EMPTY only when the base presenter reports no saved state, so a restored
        // screen keeps what it showed.
        if (!hasSavedViewState()) {
            viewStateSubject.onNext(AuthConfirmViewState.EMPTY)
        }

        this.phone = phone
        // Chain of selected type, then an optional resend, then a view state update; the Boolean
        // result only reaches the observer.
        loginLogic.run { getSelectedAuthType().flatMap { resendCodeIfNeeded(it).map { bot -> updateViewState(it, bot) } } }
                .doOnError {
                    // Any failure in the chain switches the screen to the no-variants state and
                    // carries the phone and the error.
                    viewStateSubject.onNext(AuthConfirmViewState(
                            state = "state_no_variants",
                            phone = phone,
                            error = it
                    ))
                }.handleThreads()
                .subscribe(PresenterRxObserver())
    }

    //переслать смс нужно, если тип авторизации отличается от того, для которого пользователь уже считал смс
    private fun resendCodeIfNeeded(type: SelectedAuthType): Observable<TelegramBot> {
        // When the type equals the last stored one, no request is made and a default TelegramBot
        // supplies the link.
        return if (selectedType == type) {
            Observable.just(TelegramBot())
        } else {
            loginLogic.recoverAccount(phone)
                    .flatMap {
                        // The resend window starts only after recoverAccount emits. The type is
                        // then read again, so the bot data comes from the response after the
                        // resend.
                        resendAllowedAt = getNextResendAllowedTime()
                        loginLogic.getSelectedAuthType()
                    }
                    .map {
                        // Only the telegram type passes on its bot; every other type gets a
                        // default TelegramBot.
                        if (it.data.id == "telegram") it.telegramBot else TelegramBot()
                    }
        }
    }

    //сохраняет выбранный тип авторизации и обновляет состояние экрана под него
    private fun updateViewState(selectedType: SelectedAuthType, bot: TelegramBot): Boolean {
        this.selectedType = selectedType
        // Keeps a restored or already set window; only an epoch-zero value becomes now plus one
        // minute.
        this.resendAllowedAt = if (isZero(this.resendAllowedAt)) getNextResendAllowedTime() else this.resendAllowedAt

        viewStateSubject.update {
            it.copy(
                    state = getStateForAuthType(selectedType.data.id),
                    phone = this@ConfirmSmsPresenterImpl.phone,
                    codeLength = selectedType.data.codeLength,
                    resendAllowedAt = this@ConfirmSmsPresenterImpl.resendAllowedAt,
                    link = bot.link,
                    linkTime = if (bot.link.isBlank()) DateTime(0L) else DateTime(selectedType.updatedAt),
                    telegramBotNavigatedAt = this@ConfirmSmsPresenterImpl.telegramBotNavigatedAt
            )
        }

        return true
    }

    /**
     * 1000 * 60 = 60 000 ms, so a resend becomes allowed one minute after this call.
     */
    private fun getNextResendAllowedTime() = DateTime.now().plusMillis(1000 * 60)

    /**
     * An unknown id falls back to state_no_variants, the same state used for load errors.
     */
    private fun getStateForAuthType(type: String) = when(type) {
        "sms" -> "state_form_sms"
        "call" -> "state_form_call"
        "whats_app" -> "state_form_whatsapp"
        "telegram" -> "state_form_telegram"
        else -> "state_no_variants"
    }

    override fun sendCode(smsCode: String) {
        // Ignores repeated submits while an earlier confirmation has not finished.
        if (isConfirmSmsLoading()) return

        confirmSubscription = loginLogic.confirmSmsCode(smsCode)
                .handleThreads()
                .doOnNext {
                    // The registration flow receives the card from the response; any other result
                    // counts as success.
                    when {
                        it.isRegistrationNeeded -> {
                            runViewAction { view?.onRegistrationRequired(it.registrationCard) }
                        }
                        else -> {
                            runViewAction { view?.onConfirmSuccess() }
                        }
                    }
                }
                .doOnError { runViewAction { view?.onConfirmError() } }
                .subscribe(PresenterRxObserver())
    }

    /**
     * Null means no confirmation has started yet. isUnsubscribed turns true once the stream ends
     * or is cancelled.
     */
    private fun isConfirmSmsLoading(): Boolean = confirmSubscription != null && !confirmSubscription!!.isUnsubscribed

    override fun resendSms(phone: String) {
        if (isConfirmSmsLoading()) return

        loginLogic.recoverAccount(phone)
                .handleThreads()
                .doOnNext {
                    resendAllowedAt = getNextResendAllowedTime()
                    viewStateSubject.update {
                        it.copy(resendAllowedAt = resendAllowedAt,
                                state = it.state.run {
                                    // A screen left in no-variants after a failed load moves to
                                    // the SMS form once a resend succeeds; any other state is
                                    // kept.
                                    if (this == "state_no_variants") "state_form_sms" else this
                                }
                        )
                    }
                }
                .doOnError { runViewAction { view?.onGetSmsError() } }
                .subscribe(PresenterRxObserver())
    }

    override fun onTelegramBotNavigated() {
        // Held in a field as well, so saveState can persist it.
        telegramBotNavigatedAt = DateTime.now()
        viewStateSubject.update { it.copy(telegramBotNavigatedAt = telegramBotNavigatedAt) }
    }

    override fun onViewAttached() {
        super.onViewAttached()
        // The view receives the current state right away, because the subject replays it.
        viewStateSubscription = viewStateSubject.handleThreads().subscribe { view?.onDataChanged(it) }
    }

    override fun onViewDetached() {
        super.onViewDetached()
        // Stops delivery to a detached view; the subject still holds the state for the next
        // attach.
        viewStateSubscription?.unsubscribe()
    }

    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        // A null bundle or a missing key gives zero, which updateViewState treats as unset.
        resendAllowedAt = DateTime(bundle?.getLongOrNull(FIELD_RESEND_ALLOWED_AT) ?: 0L)
        telegramBotNavigatedAt = DateTime(bundle?.getLongOrNull(FIELD_VIEW_TELEGRAM_BOT_TIME) ?: 0L)
    }

    override fun saveState(): Bundle = super.saveState().apply {
        putLong(FIELD_RESEND_ALLOWED_AT, resendAllowedAt.millis)
        putLong(FIELD_VIEW_TELEGRAM_BOT_TIME, telegramBotNavigatedAt.millis)
    }

    companion object {
        private const val FIELD_VIEW_TELEGRAM_BOT_TIME = "field_view_telegram_bot_time"
        private const val FIELD_RESEND_ALLOWED_AT = "field_resend_allowed_at"
    }
}
