/*
 * Keeps the attached view of an MVP presenter and queues UI work that arrives while no view is
 * attached, replaying it in insertion order on the next attach. attach and detach drive the
 * onViewAttached, onBeforeViewDetached and onViewDetached hooks. saveState and restoreState raise
 * a flag that subclasses read to tell a restored view from a fresh one. Reward results and
 * PresenterRxObserver errors reach the view through the same queue.
 */
package com.elsanor.mobifitnessdemo.mvp

import android.os.Bundle
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.MobiException
import com.elsanor.mobifitnessdemo.api.SimpleRxSubscriber
import com.elsanor.mobifitnessdemo.api.models.AddPointsResponse
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.utils.LogHelper
import rx.Observable
import rx.Observer

open class BaseAppPresenter<V : MvpView>(val accountLogic: AccountLogic) : Presenter<V> {
    private var mView: V? = null
    private var hasSavedViewState = false

    // Actions requested while no view is attached; run on the next attach
    val mViewActions: LinkedHashSet<Runnable> = LinkedHashSet()

    fun hasSavedViewState(): Boolean = hasSavedViewState

    override val view: V?
        get() = mView

    /**
     * The lambda throws MobiException itself, so a missing view raises MobiException with code -1
     * rather than IllegalStateException.
     */
    override fun requireView(): V = checkNotNull(mView){
        throw MobiException(-1, "View expect to be not null")
    }

    override fun attach(view: V) {
        // mView is set before the queued actions run, so an action that calls runViewAction runs
        // at once instead of being added to the set during iteration.
        mView = view
        onViewAttached()
        executeViewActions()
    }

    override fun detach() {
        if (mView != null) {
            onBeforeViewDetached()
        }
        mView = null
        onViewDetached()
    }

    override val isViewAttached: Boolean
        get() = mView != null

    override fun destroy() {
        hasSavedViewState = false
    }

    override fun onViewAttached() {}

    override fun onViewDetached() {
        // The flag is reset so that a later attach with no saveState or restoreState in between
        // counts as fresh.
        hasSavedViewState = false
    }

    override fun onBeforeViewDetached() {}

    private fun executeViewActions() {
        // The LinkedHashSet keeps insertion order and ignores a second add of the same Runnable
        // instance.
        for (action in mViewActions) {
            action.run()
        }
        mViewActions.clear()
    }

    override fun runViewAction(action: Runnable) {
        if (isViewAttached) {
            action.run()
        } else {
            mViewActions.add(action)
        }
    }

    override fun saveState(): Bundle {
        hasSavedViewState = true
        return Bundle()
    }

    override fun restoreState(bundle: Bundle?) {
        hasSavedViewState = true
    }

    override fun onPaymentCompleted(paymentMethod: String) {}

    override fun onPaymentCanceled(paymentMethod: String) {}

    override fun addPointsForWeightAchievementIfNeeded() = addPointsForAchievement(accountLogic.sendWeightAchievement())

    fun addPointsForAchievement(observable: Observable<AddPointsResponse>) {
        // For a logged-out user the observable is never subscribed, so nothing is shown.
        if (!accountLogic.isLoggedIn) return
        observable.subscribe(object : SimpleRxSubscriber<AddPointsResponse>() {
            override fun onNext(t: AddPointsResponse) {
                // Deferred through runViewAction, so a response that arrives while the view is
                // detached is shown after the next attach; the achievement snackbar appears only
                // for non-blank text, while the points snackbar always appears.
                runViewAction {
                    if (!t.achievementText.isNullOrBlank()) {
                        view?.showSnackbar(R.string.achievement_snackbar_title, t.achievementText)
                    }
                    view?.showSnackbarOnPointsAdded(t.accountSettings, t.pointsAdded, t.reachedNewStatus)
                }
            }
        })
    }

    inner class PresenterRxObserver<T> : Observer<T> {
        override fun onCompleted() {}
        override fun onError(e: Throwable) {
            LogHelper.printStackTrace(e)
            runViewAction { view?.onError(e) }
        }

        override fun onNext(t: T) {}
    }

    companion object {
        private val TAG = LogHelper.getTag(BaseAppPresenter::class.java)
    }
}
