package de.melsavex.cdate.util;

/**
 * Utility class to check from which app store the app was downloaded.
 * 
 * 
 */
public class AppStore {

    /**
     * @return the app store from which the app was downloaded.
     */
    public final static String getAppStore() {
        // Always "PLAY"; this value appears in the analytics screen name when GCM registration
        // fails.
        return "PLAY";
    }
}
