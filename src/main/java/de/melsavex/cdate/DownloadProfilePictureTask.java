/*
 * Fetches a profile's picture in the background and stores the bytes on that same Profile object,
 * then sends an empty message to the caller's handler on the UI thread so it can refresh.
 * setProfile and setHandler must both be called before execute.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

public class DownloadProfilePictureTask extends AsyncTask<String, Integer, Long> {
	
	private Profile profile;
	private Handler handler;

	@Override
	protected Long doInBackground(String... uri) {
		
		
		// Without a photo key nothing is downloaded, but the handler is still notified.
		if(profile.getPhoto_key()!=null){
			byte[] pic = ProfileHandler.getInstance().downloadPicture(profile.getPhoto_key());
			profile.setFile(pic);
		}

		return 0L;
	}
	
	
	@Override
	protected void onPostExecute(Long result) {
		// The message carries no data; its arrival alone signals that the profile's file may now
		// be set.
		Message msg = new Message();
		handler.sendMessage(msg);
	}


	public Profile getProfile() {
		return profile;
	}


	public void setProfile(Profile profile) {
		this.profile = profile;
	}


	public Handler getHandler() {
		return handler;
	}


	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
