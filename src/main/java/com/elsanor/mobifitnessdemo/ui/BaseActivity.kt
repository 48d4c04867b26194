/*
 * Gives every screen a presenter that survives a configuration change and a view contract backed
 * by toasts. The presenter is attached from onStart to onStop, saved into the instance state
 * Bundle, and destroyed only when the activity finishes for good, so a rotation keeps its running
 * work.
 */
package com.elsanor.mobifitnessdemo.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.models.settings.AccountSettings
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.mvp.MvpView
import com.elsanor.mobifitnessdemo.mvp.Presenter

/** Keeps the presenter across a configuration change and attaches it while started. */
@Suppress("UNCHECKED_CAST")
abstract class BaseActivity<V : MvpView, P : Presenter<V>> : Activity(), MvpView {
    lateinit var presenter: P

    abstract fun createPresenter(app: MobiFitnessApplication): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained presenter is reused after a configuration change; otherwise a new one is
        // built from the application's singletons.
        presenter = lastNonConfigurationInstance as P? ?: createPresenter(MobiFitnessApplication.getInstance())
        // A retained presenter also gets the saved Bundle reapplied; a missing key passes null.
        savedInstanceState?.let { presenter.restoreState(it.getBundle("presenter_state")) }
    }

    /**
     * Hands the presenter to the system so the next instance finds it in
     * lastNonConfigurationInstance.
     */
    override fun onRetainNonConfigurationInstance(): Any = presenter

    override fun onStart() {
        super.onStart()
        // The cast holds because each subclass also implements V.
        presenter.attach(this as V)
    }

    override fun onStop() {
        presenter.detach()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("presenter_state", presenter.saveState())
    }

    override fun onDestroy() {
        // On a rotation isFinishing is false, so the retained presenter stays alive.
        if (isFinishing) presenter.destroy()
        super.onDestroy()
    }

    /**
     * Shown as a toast: the title text, a colon, then the given text.
     */
    override fun showSnackbar(titleRes: Int, text: String) = toast(getString(titleRes) + ": " + text)

    /**
     * points_added gets the points added and the new total; 10 and 10 give the test's +10 points,
     * 10 in all.
     */
    override fun showSnackbarOnPointsAdded(accountSettings: AccountSettings, points: Int, reachedNewStatus: Boolean) =
        toast(getString(R.string.points_added, points, accountSettings.points))

    /**
     * Falls back to toString when the exception has no message.
     */
    override fun onError(e: Throwable) = toast(e.message ?: e.toString())

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    fun textView(id: Int): TextView = findViewById(id)

    fun text(id: Int) = textView(id).text.toString()

    fun show(id: Int, shown: Boolean) {
        // GONE, not INVISIBLE, so a hidden view takes no layout space.
        findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }
}
