package de.melsavex.cdate;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

/**
 * Application class: gives the application context to the non-UI classes, this installation's
 * user id and the analytics tracker.
 */
public class FlirtApplication extends Application {

    private static Context context;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The user id is made once per installation and kept in the "data" preferences. It becomes the
     * unique_id of the own profile.
     */
    public static synchronized String getUserID() {
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String userID = prefs.getString("userID", null);
        if (userID == null) {
            userID = UUID.randomUUID().toString();
            prefs.edit().putString("userID", userID).commit();
        }
        return userID;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return tracker;
    }
}
