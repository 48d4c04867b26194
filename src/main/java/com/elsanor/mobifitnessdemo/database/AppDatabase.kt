/*
 * Creates the local club table on the database's first open and fills it from a string array
 * resource of pipe-separated rows.
 */
package com.elsanor.mobifitnessdemo.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elsanor.mobifitnessdemo.R

data class Club(val id: Long, val title: String?, val authType: String?, val registrationUrl: String?, val countryCode: String?)

/** The club table is filled from the clubs that ship with the app. */
class AppDatabase(private val context: Context) : SQLiteOpenHelper(context, "mobifitness.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE club (id INTEGER PRIMARY KEY, title TEXT, auth_type TEXT, registration_url TEXT, country_code TEXT)")
        for (club in context.resources.getStringArray(R.array.clubs)) {
            // Each row must split into exactly five fields in column order, id first; SQLite binds
            // them as strings, and the INTEGER affinity stores a numeric id as an integer.
            db.execSQL("INSERT INTO club VALUES (?, ?, ?, ?, ?)", club.split("|").toTypedArray())
        }
    }

    /**
     * The version stays 1, so this never runs and the table is built once per install.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
