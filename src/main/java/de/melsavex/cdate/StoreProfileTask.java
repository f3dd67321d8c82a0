/*
 * Saves one profile, first to the local database and then to the backend through ProfileHandler,
 * on a background thread. setProfile must be called before execute. SQLException,
 * UnsupportedEncodingException and NoGCMException are logged to Crashlytics and swallowed, and the
 * result is 0 in every case, so a caller can't tell whether either store succeeded.
 */
package de.melsavex.cdate;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.error.NoGCMException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class StoreProfileTask extends AsyncTask<String, Integer, Long> {

    private Bitmap bitmap;
    private Profile profile;

    private Tracker tracker;

    @Override
    protected Long doInBackground(String... message) {

        try {
            // The local store runs first. If it throws SQLException, the remote store is skipped.
            ProfileHandler.getInstance().storeProfileLocal(profile);
            ProfileHandler.getInstance().storeProfileRemote(profile);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        } catch (NoGCMException e) {
            Crashlytics.logException(e);
        }
        return 0L;
    }


    @Override
    protected void onPostExecute(Long result) {

    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
