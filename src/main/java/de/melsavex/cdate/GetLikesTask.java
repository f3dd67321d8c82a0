/*
 * Reads the like count for the locally stored profile through ProfileHandler on a background
 * thread, then hands it to the caller's handler on the UI thread in a message Bundle under
 * "likes". setHandler must be called before execute.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;

import java.sql.SQLException;

public class GetLikesTask extends AsyncTask<String, Integer, Long> {
	
	/**
	 * Stays 0 when there is no local profile, when getLikes returns null or when an SQLException
	 * is logged, so the message carries 0 in all three cases.
	 */
	private Integer number= 0;
	private Handler handler;
	

	@Override
	protected Long doInBackground(String... message) {
	
		try {
			if(ProfileHandler.getInstance().getProfileLocal() != null){
				
				number= ProfileHandler.getInstance().getLikes(ProfileHandler.getInstance().getProfileLocal());
			
				if(number==null){
					number = 0;
				}
			}

		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		
		
		return 0L;
	}
	
	
	@Override
	protected void onPostExecute(Long result) {

		Message msg = new Message();
		Bundle data = new Bundle();
		// putInt unboxes number; the null check in doInBackground keeps it from being null here.
		data.putInt("likes", number);
		msg.setData(data);
		
		handler.sendMessage(msg);
	}


	public Handler getHandler() {
		return handler;
	}


	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
