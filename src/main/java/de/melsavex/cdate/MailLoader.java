/*
 * Runs on a background thread for the chat screen's loader and fetches the messages for the
 * contact whose id was given at construction. The list comes from ProfileHandler.getMessageList.
 */
package de.melsavex.cdate;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Message;

import java.sql.SQLException;
import java.util.ArrayList;

public class MailLoader extends AsyncTaskLoader<ArrayList<Message>>{

	private Context context;
	private String from_gcm_id;
	
	public MailLoader(Context context, String from_gcm_id) {
		super(context);
		this.context = context;
		this.from_gcm_id = from_gcm_id;
	}

	@Override
	public ArrayList<Message> loadInBackground() {
		ArrayList<Message> messageList = null;
		try {
			messageList = ProfileHandler.getInstance().getMessageList(from_gcm_id);
		} catch (SQLException exe) {
			// A SQLException is only logged, so messageList stays null and null is what the loader
			// delivers.
			Crashlytics.logException(exe);
		}
		
		
		
		return messageList;
	}

}
