/*
 * Drives sign-in and account recovery on top of ServerApi, keeping auth state in AuthPrefs. It
 * fetches the club's auth types and caches them per club in AuthPrefs. Cached types are always
 * reread through getLocalAuthTypes, which drops any type not in AuthTypes.AVAILABLE, and the
 * stored selected type is kept in line with that list. recoverAccount runs its steps in order: it
 * aligns the account's default club with the local one, reads the selected type, then requests
 * either a Telegram bot link or a confirmation code. confirmSmsCode stores any new access token in
 * Prefs before it loads the account settings.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.content.Intent

import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.MobiException
import com.elsanor.mobifitnessdemo.api.models.Customer
import com.elsanor.mobifitnessdemo.api.models.settings.ConfirmSmsInfo
import com.elsanor.mobifitnessdemo.api.network.ServerApi
import com.elsanor.mobifitnessdemo.api.network.ServerResponse
import com.elsanor.mobifitnessdemo.api.network.json.AccountRecoveryJson
import com.elsanor.mobifitnessdemo.api.network.json.AuthTypeJson
import com.elsanor.mobifitnessdemo.api.network.json.ConfirmSmsCodeJson
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.ClubLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.LoginLogic
import com.elsanor.mobifitnessdemo.domain.model.preferences.AuthPrefs
import com.elsanor.mobifitnessdemo.event.UserLoggedInEvent
import com.elsanor.mobifitnessdemo.services.PushMessagingRegistrationService
import com.elsanor.mobifitnessdemo.utils.IntentUtils
import com.elsanor.mobifitnessdemo.utils.Prefs

import de.greenrobot.event.EventBus

import rx.Observable
import rx.Observable.defer
import rx.Observable.fromCallable
import rx.Observable.just

class LoginLogicImpl(
        private val serverApi: ServerApi,
        private val accountLogic: AccountLogic,
        private val clubLogic: ClubLogic,
        private val authPrefs: AuthPrefs
) : LoginLogic {

    /**
     * The work sits inside defer, so the prefs and the clock are read when the stream is
     * subscribed, not when this method is called. Example: types saved at t=1000 ms for club "5"
     * are returned from cache until t=121000 while the default club is still 5. After that, or if
     * the default club changes, they come from the server.
     */
    override fun getAuthTypes(): Observable<AuthTypes> {
        return defer {
            // The id is turned into a string because the cached AuthTypes holds clubId as a
            // string, and the two are compared below.
            val clubId = clubLogic.getDefaultPrefs().id.toString()
            val localAuthTypes = getLocalAuthTypes()
            val typesUpdatedAt = authPrefs.typesUpdatedAt
            val currentTimeMillis = System.currentTimeMillis()

            // Cached auth types stay valid for two minutes
            if (clubId == localAuthTypes.clubId && (typesUpdatedAt + 120000L) > currentTimeMillis) {
                just(localAuthTypes)
            } else {
                // The Boolean from saveAuthTypesSync is dropped and the types are reread from
                // prefs. A "not modified" response therefore still emits the previously stored
                // list, filtered to the available types.
                serverApi.getAuthTypes(clubId)
                        .map { saveAuthTypesSync(clubId, it) }
                        .map { getLocalAuthTypes() }
                        .doOnNext { updateSelectedTypeIfNeed(it) }
            }
        }
    }

    /**
     * Only a modified response overwrites the stored types. Returns whether anything was written.
     */
    private fun saveAuthTypesSync(clubId: String, response: ServerResponse<List<AuthTypeJson>?>): Boolean {
        if (response.isResourceModified) {
            val authTypes = mapAuthTypes(response.result)
            authPrefs.setTypes(AuthTypes(clubId, authTypes))

            return true
        }

        return false
    }

    /**
     * Entries with a null or blank type are skipped, and a null result maps to an empty list. A
     * modified response with no usable entries therefore replaces the stored types with nothing.
     */
    private fun mapAuthTypes(result: List<AuthTypeJson>?): List<AuthTypes.AuthType> {
        return result
                ?.filter { !it.type.isNullOrBlank() }
                ?.map { mapAuthType(it) }
                ?: emptyList()
    }

    /**
     * Missing fields get defaults: empty strings for type and title, Int.MAX_VALUE for sort order
     * and a code length of 6.
     */
    private fun mapAuthType(json: AuthTypeJson): AuthTypes.AuthType {
        return AuthTypes.AuthType(
                json.type ?: "",
                json.title ?: "",
                json.sortOrder ?: Int.MAX_VALUE,
                json.codeLength ?: 6)
    }

    private fun getLocalAuthTypes(): AuthTypes {
        val authTypes = authPrefs.types

        // copy keeps the stored clubId and replaces only the list, so the cache check in
        // getAuthTypes still sees the club the types belong to.
        val availables = authTypes.types.filter { it.id in AuthTypes.AVAILABLE }
        return authTypes.copy(types = availables)
    }

    private fun updateSelectedTypeIfNeed(authTypes: AuthTypes) {
        val selectedType = authPrefs.selectedType
        val selectedAuthType = authTypes.getPreferredAuthTypeOrNull(selectedType)

        // The selection is rewritten when it is blank or no longer matches the preferred type.
        // When no preferred type exists, an empty string is stored.
        if (selectedType.isNullOrBlank() || selectedType != selectedAuthType?.id) {
            authPrefs.setSelectedType(selectedAuthType?.id ?: "")
        }
    }

    override fun getSelectedAuthType(): Observable<AuthTypes.SelectedAuthType> {
        return fromCallable {
            val authTypes = getLocalAuthTypes()
            // When no preferred type is found, a default-constructed AuthType is used, so the
            // emitted SelectedAuthType always carries data.
            val selectedAuthType = authTypes.getPreferredAuthTypeOrNull(authPrefs.selectedType)
                    ?: AuthTypes.AuthType()

            val selectedUpdatedAt = authPrefs.selectedUpdatedAt
            val telegramBot = authPrefs.telegramBot

            AuthTypes.SelectedAuthType(selectedAuthType, selectedUpdatedAt, telegramBot)
        }
    }

    override fun setSelectedAuthType(type: String): Observable<Boolean> {
        return fromCallable {
            authPrefs.setSelectedType(type)
            true
        }
    }

    override fun login(login: String, password: String): Observable<Boolean> {
        return serverApi.login(login, password)
                .doOnNext { onSuccessLogin() }
    }

    /**
     * Posts the logged-in event, clears the stored last-sent push token time, then starts the push
     * registration service from the application context.
     */
    private fun onSuccessLogin() {
        EventBus.getDefault().post(UserLoggedInEvent())

        Prefs.removeSync(R.string.pref_last_sent_gcm_token_time)

        MobiFitnessApplication.getInstance().run {
            startService(Intent(this, PushMessagingRegistrationService::class.java))
        }
    }

    override fun recoverAccount(phone: String): Observable<Boolean> {
        return accountLogic.getSettingsDbFirst()
                .flatMap {
                    val clubId = it.defaultClubId.toLongOrNull()
                    val currentClubId = clubLogic.getDefaultPrefs().id
                    // Example: a defaultClubId of "abc" gives null and triggers an update. "12"
                    // with a local club id of 12 skips the update and goes straight on with true.
                    val needUpdateDefaultClub = clubId == null || clubId != currentClubId

                    if (needUpdateDefaultClub) {
                        accountLogic.setDefaultClub(currentClubId)
                    } else {
                        just(true)
                    }
                }
                .flatMap { getSelectedAuthType() }
                .flatMap {
                    // Only the id "telegram" goes to the bot link request. Any other id, including
                    // the empty id of the fallback AuthType, is sent as the recovery auth type.
                    if (it.data.id == "telegram") {
                        requestTelegramBotLink()
                    } else {
                        requestConfirmationCode(phone, it.data.id)
                    }
                }
                .map { true }
    }

    private fun requestTelegramBotLink(): Observable<Boolean> {
        // A missing result or a missing url fails the stream with MobiException code 5. A missing
        // bot name is stored as an empty string.
        return serverApi.getTelegramBotLink(IntentUtils.getAuthConfirmDeepLink())
                .map {
                    val bot = it.result
                            ?: throw getTelegramBotNotFoundException()
                    val botName = bot.bot ?: ""
                    val url = bot.url
                            ?: throw getTelegramBotNotFoundException()

                    authPrefs.setTelegramBot(AuthTypes.TelegramBot(botName, url))

                    true
                }
    }

    private fun getTelegramBotNotFoundException(): MobiException {
        return MobiException(5, "Has no Telegram Bot link")
    }

    private fun requestConfirmationCode(phone: String, authType: String): Observable<Boolean> {
        val recoveryJson = AccountRecoveryJson(phone, authType)

        return serverApi.recoverAccount(recoveryJson)
                .map { true }
    }

    override fun register(card: String, customer: Customer): Observable<Boolean> {
        val accountUpdateJson = DtoMapper.createAccountUpdateJson(customer)
        // The card is set on the mapped DTO after mapping, so it ends up in the registration
        // request alongside the customer fields.
        accountUpdateJson.setCard(card)

        return serverApi.registerAccount(accountUpdateJson)
    }

    /**
     * registrationNeeded defaults to false when the result is absent. The flag is then paired with
     * the card from the account settings, which are fetched with false.
     */
    override fun confirmSmsCode(smsCode: String): Observable<ConfirmSmsInfo> {
        val confirmCodeJson = ConfirmSmsCodeJson(smsCode)

        return serverApi.confirmSms(confirmCodeJson)
                .doOnNext {
                    val newAccessToken = it.result?.newAccessToken ?: ""
                    // A blank or absent token leaves the stored access token unchanged.
                    if (!newAccessToken.isNullOrBlank()) {
                        Prefs.putString(R.string.pref_access_token, newAccessToken)
                    }
                }
                .map { it.result?.registrationNeeded ?: false }
                .flatMap { isRegistrationNeeded ->
                    accountLogic.getAccountSettings(false)
                            .map { ConfirmSmsInfo(isRegistrationNeeded, it.card) }
                }
    }

}
