/*
 * Drives the login screen from one BehaviorSubject of AuthViewModel that every action rewrites
 * with copy. Attaching a view subscribes it to that subject with a 50 ms debounce, so several
 * quick updates reach onDataLoaded as one. Detaching drops that subscription, but the subject
 * keeps the latest model. loadData combines the auth type, club count, club and phone mask into
 * the model. login signs in, loads the account settings and reports success. Errors go through
 * PresenterRxObserver to the view's onError.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter.impl

import com.elsanor.mobifitnessdemo.api.models.PhoneMask
import com.elsanor.mobifitnessdemo.database.Club
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.ClubLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.CountryLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.LoginLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.handleThreads
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.update
import com.elsanor.mobifitnessdemo.domain.model.preferences.FranchisePrefs
import com.elsanor.mobifitnessdemo.mvp.BaseBlockingPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.AuthPresenter
import com.elsanor.mobifitnessdemo.mvp.view.AuthView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.AuthViewModel
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.subjects.BehaviorSubject

class AuthPresenterImpl(
    accountLogic: AccountLogic,
    private val franchisePrefs: FranchisePrefs,
    private val loginLogic: LoginLogic,
    private val clubLogic: ClubLogic,
    private val countryLogic: CountryLogic
) : BaseBlockingPresenter<AuthView>(accountLogic), AuthPresenter {

    private val modelSubject: BehaviorSubject<AuthViewModel> = BehaviorSubject.create(AuthViewModel.EMPTY)
    private var modelSubscription: Subscription? = null

    override fun onViewDetached() {
        super.onViewDetached()
        modelSubscription?.unsubscribe()
        modelSubscription = null
    }

    override fun onViewAttached() {
        super.onViewAttached()
        // Without saved or restored state the previous model is discarded, so a fresh screen
        // starts from EMPTY.
        if (!hasSavedViewState()) {
            modelSubject.onNext(AuthViewModel.EMPTY)
        }
        modelSubscription = modelSubject.debounce(50, TimeUnit.MILLISECONDS)
            .handleThreads()
            .subscribe { model -> view?.onDataLoaded(model) }
    }

    override fun loadData() {
        (if (modelSubject.value ==AuthViewModel.EMPTY) loginLogic.setSelectedAuthType("") else Observable.just(true))
            .flatMap { loadAndUpdateViewModel() }
            .doOnSubscribe { modelSubject.update { it.copy(isLoading = true) } }
            .doOnUnsubscribe { modelSubject.update { it.copy(isLoading = false) } }
            .doOnError { modelSubject.update { it.copy(isLoading = false) } }
            .handleThreads()
            .subscribe(PresenterRxObserver())
    }

    private fun loadAndUpdateViewModel() : Observable<Boolean> {
        val clubId = clubLogic.defaultPrefs.id
        // zip waits for one item from each of the four sources and combines the nth items, so the
        // model is updated only once all four have emitted.
        return Observable.zip(
            loginLogic.authTypes.flatMap { loginLogic.selectedAuthType }.map { authType -> authType.data },
            clubLogic.clubsCount,
            clubLogic.getClubFromDb(clubId),
            countryLogic.getPhoneMaskForClub(clubId.toString()),
        ) {selected, clubsCount, club, mask -> updateViewModel(selected, clubsCount, club, mask)}
    }

    private fun updateViewModel(authType: AuthTypes.AuthType, clubsCount: Int, club: Club, mask: PhoneMask) : Boolean{
        val rulesLink = franchisePrefs.loyaltyRulesUrl.orEmpty()
        // A mask whose prefix is already non-blank in the model, for example one set by
        // setCountryCode, wins over the club's mask; only an empty prefix falls back to the club's
        // mask.
        val selectedMask = modelSubject.value.phoneMask.takeIf { it.phonePrefix.isNotBlank() } ?: mask
        modelSubject.update { model ->
            model.copy(
                viewState = getViewState(authType),
                defaultAuthType = club.authType ?: "sms",
                clubTitle = club.title.orEmpty(),
                isSingleClub = clubsCount == 1,
                registrationLink = club.registrationUrl.orEmpty(),
                rulesAccepted = model.rulesAccepted || rulesLink.isBlank(),
                rulesLink = rulesLink,
                phoneMask = selectedMask,
                isMaskChanged = selectedMask != model.phoneMask
            )
        }
        // The constant result lets zip produce the Observable<Boolean> that loadData's chain
        // expects.
        return true
    }

    /**
     * Maps the auth type id to a view state name; for example, "whats_app" gives
     * "state_form_whatsapp", and any unlisted id gives "state_no_variants".
     */
    private fun getViewState(authType: AuthTypes.AuthType) = when(authType.id) {
        "telegram" -> "state_form_telegram"
        "whats_app" -> "state_form_whatsapp"
        "sms" -> "state_form_sms"
        "call" -> "state_form_call"
        "email" -> "state_form_email"
        else -> "state_no_variants"
    }

    override fun setRuledAccepted(isChecked: Boolean) {
        modelSubject.update { it.copy(rulesAccepted = isChecked) }
    }

    override fun setCountryCode(countryCode: String) {
        // A blank code leaves the current mask unchanged.
        if (countryCode.isBlank()) return
        countryLogic.getPhoneMask(countryCode)
            .doOnNext { mask -> modelSubject.update { model ->
                model.copy(phoneMask = mask, isMaskChanged = mask != model.phoneMask )} }
            .handleThreads()
            .subscribe(PresenterRxObserver())
    }

    override fun login(email: String, password: String) {
        loginLogic.login(email, password)
            .flatMap { accountLogic.getAccountSettings() }
            .doOnSubscribe { modelSubject.update { it.copy(isLoading = true) } }
            .doOnUnsubscribe { modelSubject.update { it.copy(isLoading = false) } }
            .handleThreads()
            .doOnNext { runViewAction { view?.onAuthSuccess(isRegistration = false) } }
            .subscribe(PresenterRxObserver())
    }
}
