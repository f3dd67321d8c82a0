/*
 * Loads the profiles available for matching within the given distance off the main thread, using
 * ProfileHandler.getProfilesForMatching, for the loader framework that calls loadInBackground. A
 * failed load is recorded in exception, which getException exposes.
 */
package de.melsavex.cdate;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;
import java.util.ArrayList;

public class ProfileLoader extends AsyncTaskLoader<ArrayList<Profile>> {

    private Context context;
    /**
     * Passed unchanged to getProfilesForMatching. Its unit is whatever ProfileHandler expects.
     */
    private int distance;
    private Profile profile;

    private Exception exception;


    public ProfileLoader(Context context, int distance) {
        super(context);
        this.context = context;

        this.distance = distance;
    }

    /**
     * A database error is logged and kept for getException, and null is then returned, so callers
     * must handle a null list.
     */
    @Override
    public ArrayList<Profile> loadInBackground() {

        ArrayList<Profile> profiles = null;

        try {
            profiles = ProfileHandler.getInstance().getProfilesForMatching(distance);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            // Nothing resets this field, so after a failure it stays set across later loads.
            exception = e;
        }


        return profiles;
    }

    public Exception getException() {
        return exception;
    }


}
