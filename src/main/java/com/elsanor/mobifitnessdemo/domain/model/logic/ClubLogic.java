/*
 * Reads the locally stored clubs: the default club's id, how many clubs there are, and one club by
 * id.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic;

import com.elsanor.mobifitnessdemo.database.Club;
import com.elsanor.mobifitnessdemo.domain.model.preferences.ClubPrefs;

import rx.Observable;

public interface ClubLogic {
    ClubPrefs getDefaultPrefs();

    Observable<Integer> getClubsCount();

    Observable<Club> getClubFromDb(long id);
}
