/*
 * Deletes the local profile through ProfileHandler on a background thread and turns the outcome
 * into a status code.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;

public class DeleteProfileTask extends AsyncTask<String, Integer, Long> {
	
	private Profile profile;


	@Override
	protected Long doInBackground(String... message) {
	
		
		try {
			
			// 2 means deleteProfile reported success; a false result, or an SQLException that is
			// logged to Crashlytics, falls through to 1.
			if(ProfileHandler.getInstance().deleteProfile()){
				return 2L;
			}

		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		
		
		return 1L;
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
