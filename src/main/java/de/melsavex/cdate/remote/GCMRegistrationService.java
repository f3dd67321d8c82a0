/*
 * Fetches a GCM token on the IntentService worker thread and saves it through GCMRegistrator into
 * the shared preferences that getRegistrationId reads. If fetching fails, nothing is stored: the
 * failure is sent as an analytics screen view and logged to Crashlytics.
 */
package de.melsavex.cdate.remote;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.util.AppStore;

import java.io.IOException;

/**
 * GCM registration service.
 * 
 */
public class GCMRegistrationService extends IntentService {

    private static final String TAG = "GCMRegistrationService";

    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

    public GCMRegistrationService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token;

        try {
            token = instanceID.getToken(PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GCMRegistrator.storeRegistrationId(FlirtApplication.getContext(), token);
        } catch (IOException e) {
            // With no token saved, getRegistrationId keeps throwing NoGCMException. The screen
            // name, here "NO GCM PLAY", lets these failures be counted per app store.
            Tracker t = ((FlirtApplication) getApplication()).getTracker();
            t.setScreenName("NO GCM " + AppStore.getAppStore());
            t.send(new HitBuilders.AppViewBuilder().build());
            Crashlytics.logException(e);
        }
    }
}
