// Stand-in for GCM's upstream messaging: no GCM server is reached; each sent message is kept in
// sentMessages (its data with "to" and "message_id" added).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    public static final List<Bundle> sentMessages = new ArrayList<Bundle>();

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public void send(String to, String msgId, Bundle data) {
        Bundle message = new Bundle(data);
        message.putString("to", to);
        message.putString("message_id", msgId);
        synchronized (sentMessages) {
            sentMessages.add(message);
        }
    }
}
