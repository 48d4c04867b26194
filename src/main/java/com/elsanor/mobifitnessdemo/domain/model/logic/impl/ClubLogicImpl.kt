/*
 * Answers club queries from the SQLite club table and turns a club's country code into a phone
 * mask from bundled resources. CountryLogicImpl goes through ClubLogic.getClubFromDb, so a club id
 * missing from the table fails the mask lookup with MobiException instead of giving an empty mask.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.content.res.Resources
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.MobiException
import com.elsanor.mobifitnessdemo.api.models.PhoneMask
import com.elsanor.mobifitnessdemo.database.Club
import com.elsanor.mobifitnessdemo.domain.model.logic.ClubLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.CountryLogic
import com.elsanor.mobifitnessdemo.domain.model.preferences.ClubPrefs
import com.elsanor.mobifitnessdemo.utils.Prefs
import rx.Observable

/**
 * getDefaultPrefs uses the stored id when present, else the smallest id in the table; a stored id
 * that is not a number makes toLong throw NumberFormatException.
 */
class ClubLogicImpl(private val db: SQLiteDatabase) : ClubLogic {
    /** The default club is the first one until the setting is changed. */
    override fun getDefaultPrefs() = ClubPrefs(Prefs.getString(R.string.pref_default_club_id)?.toLong()
            ?: DatabaseUtils.longForQuery(db, "SELECT min(id) FROM club", null))

    /**
     * The count runs at subscription, on whichever thread subscribes.
     */
    override fun getClubsCount(): Observable<Int> =
        Observable.fromCallable { DatabaseUtils.queryNumEntries(db, "club").toInt() }

    override fun getClubFromDb(id: Long): Observable<Club> = Observable.fromCallable {
        // use closes the cursor even when the not-found exception is thrown.
        db.rawQuery("SELECT title, auth_type, registration_url, country_code FROM club WHERE id = ?", arrayOf(id.toString())).use {
            // A missing id fails with code 404, the same type the server errors use.
            if (!it.moveToFirst()) throw MobiException(404, "No club $id")
            Club(id, it.getString(0), it.getString(1), it.getString(2), it.getString(3))
        }
    }
}

/** Phone masks of the countries that ship with the app; an unknown code has an empty mask. */
class CountryLogicImpl(private val resources: Resources, private val clubLogic: ClubLogic) : CountryLogic {
    /**
     * clubId must parse as a Long, else toLong throws before any query; a club with a null country
     * code looks up the empty code.
     */
    override fun getPhoneMaskForClub(clubId: String): Observable<PhoneMask> =
        clubLogic.getClubFromDb(clubId.toLong()).flatMap { getPhoneMask(it.countryCode.orEmpty()) }

    override fun getPhoneMask(countryCode: String): Observable<PhoneMask> = Observable.fromCallable {
        // Each resource row is code, prefix and mask split on a pipe; a leading plus is stripped
        // from the input, so 375 and +375 match the same row.
        resources.getStringArray(R.array.countries).map { it.split("|") }
                .find { it[0] == countryCode.removePrefix("+") }
                ?.let { PhoneMask(it[1], it[2]) } ?: PhoneMask()
    }
}
