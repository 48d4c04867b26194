/*
 * Builds one ServerApi, the logic objects and their preferences when the process starts, and
 * exposes them for each screen to pass into its presenter. The construction order follows
 * dependencies: the server client feeds account and login logic, and the club database feeds
 * country and login logic.
 */
package com.elsanor.mobifitnessdemo.application

import android.app.Application
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.network.ServerApi
import com.elsanor.mobifitnessdemo.database.AppDatabase
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.AccountLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.ClubLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.CountryLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.LoginLogicImpl
import com.elsanor.mobifitnessdemo.domain.model.preferences.AuthPrefs
import com.elsanor.mobifitnessdemo.domain.model.preferences.FranchisePrefs

/** Holds the single instances that the screens build their presenters from. */
class MobiFitnessApplication : Application() {
    lateinit var serverApi: ServerApi
    lateinit var franchisePrefs: FranchisePrefs
    lateinit var accountLogic: AccountLogicImpl
    lateinit var clubLogic: ClubLogicImpl
    lateinit var countryLogic: CountryLogicImpl
    lateinit var loginLogic: LoginLogicImpl

    override fun onCreate() {
        super.onCreate()
        // Set first, since Prefs and every screen reach the application through getInstance.
        instance = this
        serverApi = ServerApi(getString(R.string.server_url))
        franchisePrefs = FranchisePrefs(getString(R.string.loyalty_rules_url))
        accountLogic = AccountLogicImpl(serverApi)
        // clubLogic is built before countryLogic and loginLogic, which both take it.
        clubLogic = ClubLogicImpl(AppDatabase(this).writableDatabase)
        countryLogic = CountryLogicImpl(resources, clubLogic)
        loginLogic = LoginLogicImpl(serverApi, accountLogic, clubLogic,
                AuthPrefs(getSharedPreferences("auth", MODE_PRIVATE)))
    }

    companion object {
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: MobiFitnessApplication

        fun getInstance() = instance
    }
}
