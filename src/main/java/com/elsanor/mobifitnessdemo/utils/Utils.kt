/*
 * Shared helpers: error logging, the deep link, preferences keyed by string resources, and small
 * Bundle and time checks.
 */
package com.elsanor.mobifitnessdemo.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import org.joda.time.DateTime

object LogHelper {
    fun getTag(cls: Class<*>): String = cls.simpleName

    fun printStackTrace(e: Throwable) {
        // All errors log under one tag; Log.e accepts a null message.
        Log.e("MobiFitness", e.message, e)
    }
}

object IntentUtils {
    /** The app's own link back to the confirm-code screen. */
    fun getAuthConfirmDeepLink() = "mobifitnessdemo://auth-confirm"
}

/** SharedPreferences keyed by string resources. */
object Prefs {
    private val app get() = MobiFitnessApplication.getInstance()
    /**
     * Looked up on every call, so Prefs works only after the application's onCreate has set its
     * instance.
     */
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun getString(resId: Int): String? = prefs.getString(app.getString(resId), null)

    fun putString(resId: Int, value: String) = prefs.edit().putString(app.getString(resId), value).apply()

    /**
     * commit writes synchronously and returns whether it succeeded, unlike putString's apply.
     */
    fun removeSync(resId: Int) = prefs.edit().remove(app.getString(resId)).commit()
}

/**
 * containsKey tells a missing key from a stored 0, which getLong alone would also return.
 */
fun Bundle.getLongOrNull(key: String): Long? = if (containsKey(key)) getLong(key) else null

/**
 * DateTime(0L) is the never-set value in AuthConfirmViewState.
 */
fun isZero(time: DateTime) = time.millis == 0L
