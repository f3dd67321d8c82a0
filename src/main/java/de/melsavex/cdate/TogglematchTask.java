/*
 * Toggles the match between the local profile and a chosen profile off the UI thread. Call
 * setProfileMatch before execute; doInBackground then reloads the local profile and passes both
 * unique ids to ProfileHandler.toggleMatch.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;

/**
 * background task to toggle the match between the local profile and another
 * profile
 * 
 */
public class TogglematchTask extends AsyncTask<String, Integer, Long> {

	private Profile profile;
	private Profile profileMatch;

	@Override
	protected Long doInBackground(String... message) {
		try {
			// This overwrites any profile given through setProfile, so that setter does not change
			// which id is sent.
			this.profile = ProfileHandler.getInstance().getProfileLocal();
			// getProfileLocal returns a new profile rather than null, so an unset profileMatch is
			// what usually skips the toggle.
			if (profile != null && profileMatch != null) {
				ProfileHandler.getInstance().toggleMatch(profile.getUnique_id(),
						profileMatch.getUnique_id());
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return 0L;
	}

	@Override
	protected void onPostExecute(Long result) {
	}

	public Profile getProfileMatch() {
		return profileMatch;
	}

	public void setProfileMatch(Profile profileMatch) {
		this.profileMatch = profileMatch;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

}
