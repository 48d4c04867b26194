/*
 * Contracts between screens and presenters: a presenter outlives its view, gets it through attach
 * and loses it through detach, and the view takes results and errors back.
 */
package com.elsanor.mobifitnessdemo.mvp

import android.os.Bundle
import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic

interface Presenter<V : MvpView> {
    val view: V?
    val isViewAttached: Boolean
    fun requireView(): V
    fun attach(view: V)
    fun detach()
    fun destroy()
    fun onViewAttached()
    fun onViewDetached()
    fun onBeforeViewDetached()
    fun runViewAction(action: Runnable)
    /**
     * The Bundle returned is what BaseActivity stores and later hands back to restoreState.
     */
    fun saveState(): Bundle
    fun restoreState(bundle: Bundle?)
    fun onPaymentCompleted(paymentMethod: String)
    fun onPaymentCanceled(paymentMethod: String)
    fun addPointsForWeightAchievementIfNeeded()
}

interface MvpView {
    fun showSnackbar(titleRes: Int, text: String)
    fun showSnackbarOnPointsAdded(accountSettings: AccountSettings, points: Int, reachedNewStatus: Boolean)
    fun onError(e: Throwable)
}

/**
 * Declares no members of its own.
 */
open class BaseBlockingPresenter<V : MvpView>(accountLogic: AccountLogic) : BaseAppPresenter<V>(accountLogic)
