/*
 * Domain contracts for account data and country phone masks, each result delivered as an
 * Observable.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic

import com.elsanor.mobifitnessdemo.api.models.AddPointsResponse
import com.elsanor.mobifitnessdemo.api.models.PhoneMask
import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings
import rx.Observable

interface AccountLogic {
    /**
     * AccountLogicImpl derives this from whether a non-blank access token is stored.
     */
    val isLoggedIn: Boolean

    /** With useCache the settings loaded last are given without a request. */
    fun getAccountSettings(useCache: Boolean = false): Observable<AccountSettings>

    /**
     * AccountLogicImpl serves this from its in-memory settings when present, else from the server.
     */
    fun getSettingsDbFirst(): Observable<AccountSettings>

    /**
     * AccountLogicImpl drops its cached settings after success, so the next read refetches.
     */
    fun setDefaultClub(id: Long): Observable<Boolean>

    fun sendWeightAchievement(): Observable<AddPointsResponse>
}

interface CountryLogic {
    fun getPhoneMaskForClub(clubId: String): Observable<PhoneMask>

    fun getPhoneMask(countryCode: String): Observable<PhoneMask>
}
