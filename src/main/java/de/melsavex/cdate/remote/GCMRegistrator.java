package de.melsavex.cdate.remote;

import android.content.Context;
import android.content.SharedPreferences;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.StartscreenActivity;
import de.melsavex.cdate.error.NoGCMException;

/**
 * Utility functions for fetching and storing a GCM registration id.
 * 
 */
public class GCMRegistrator {
    
    private static GCMRegistrator instance;
    
    private GCMRegistrator() {
        
    }
    
    /**
     * Created on first call; later calls return the same instance.
     */
    public static GCMRegistrator getInstance() {
        if(null == instance) {
            instance = new GCMRegistrator();
        }
        return instance;
    }

    public static final String PROPERTY_REG_ID = "registration_id";


    /**
     * @return Application's current registration id.
     * @throws NoGCMException 
     */
    public String getRegistrationId() throws NoGCMException {
        final SharedPreferences prefs = getGcmPreferences(FlirtApplication.getContext());
        // An empty value is treated as no registration, so a stored empty token also raises
        // NoGCMException.
        final String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            throw new NoGCMException();
        }
        return registrationId;
    }

    /**
     * @param context
     * @return Preferences for storing and receiving the GCM id.
     */
    private static SharedPreferences getGcmPreferences(final Context context) {
        // The file is named after StartscreenActivity's simple name. Renaming that class changes
        // the file, and any stored id is then no longer found.
        return context.getSharedPreferences(StartscreenActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the GCM registration id
     * 
     * @param context
     * @param regId
     */
    public static void storeRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // commit writes before returning, so the id is persisted once this method ends.
        editor.commit();
    }
}
