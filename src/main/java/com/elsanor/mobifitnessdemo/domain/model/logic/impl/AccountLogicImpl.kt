/*
 * Wraps ServerApi's account calls and keeps the last fetched settings in memory for cached reads.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings
import com.elsanor.mobifitnessdemo.api.network.ServerApi
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.utils.Prefs
import rx.Observable

class AccountLogicImpl(private val serverApi: ServerApi) : AccountLogic {
    /**
     * Null until the first fetch, and again after setDefaultClub succeeds.
     */
    private var settings: AccountSettings? = null

    override val isLoggedIn: Boolean
        get() = !Prefs.getString(R.string.pref_access_token).isNullOrBlank()

    override fun getAccountSettings(useCache: Boolean): Observable<AccountSettings> = Observable.defer {
        // defer checks the cache at each subscription, so settings cached after the Observable was
        // built are still used; useCache false always fetches and refreshes the cache.
        settings?.takeIf { useCache }?.let { Observable.just(it) }
                ?: serverApi.getAccountSettings().doOnNext { settings = it }
    }

    override fun getSettingsDbFirst() = getAccountSettings(true)

    /**
     * Clearing only after success makes the next cached read fetch the changed club from the
     * server.
     */
    override fun setDefaultClub(id: Long) = serverApi.setDefaultClub(id).doOnNext { settings = null }

    override fun sendWeightAchievement() = serverApi.sendWeightAchievement()
}
