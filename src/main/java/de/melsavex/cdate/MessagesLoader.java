/*
 * Fetches the mail contact profiles in the background. For each profile that has a photo key, it
 * downloads the picture and attaches it before returning the list. On SQLException the error is
 * logged and kept for getException, and null is returned, which MessagesActivity shows as a
 * connection error.
 */
package de.melsavex.cdate;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;
import java.util.ArrayList;

public class MessagesLoader extends AsyncTaskLoader<ArrayList<Profile>>{

	private Context context;
	private Profile profile;
	private Exception exception;
	
	public MessagesLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public ArrayList<Profile> loadInBackground() {
		ArrayList<Profile> profileList = null;
		
		try {
			profileList = ProfileHandler.getInstance().getMailProfiles();
		} catch (SQLException exe) {
	       	Crashlytics.logException(exe );
	       	exception = exe;
	       	
		}
		
		if(profileList != null){
			//Die Bilder werden für die Liste heruntergeladen
			
			for(Profile prof: profileList){
				if(prof.getPhoto_key() != null){
					prof.setFile(ProfileHandler.getInstance().downloadPicture(prof.getPhoto_key()));
				}
			}
		}
			
		
		return profileList;
	}
	
	public Exception getException(){
		return exception;
	}

}
