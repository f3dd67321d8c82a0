package de.melsavex.cdate.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;

import de.melsavex.cdate.business.ProfileHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives chat messages by push: stores the sender's profile and the message, fetches a sent
 * picture into the cache, marks the sender in "newMessages" and tells an open chat to reload.
 */
public class GCMPushListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // GCM reserves "from" for the GCM sender, so the chat sender's gcm id comes as "sender".
        String sender = data.getString("sender");
        String message = data.getString("message");
        try {
            ProfileHandler.getInstance().storeMailProfile(sender);
            ProfileHandler.getInstance().storeMessage(sender, message);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        Set<String> messages = new HashSet<String>(pref.getStringSet("newMessages", new HashSet<String>()));
        messages.add(sender);
        pref.edit().putStringSet("newMessages", messages).commit();

        // A picture message's text is the picture's key: the chat shows it only from the cache.
        if (message != null && message.startsWith("#PIC")) {
            ProfileHandler.getInstance().downloadPicture(message);
        }
        sendBroadcast(new Intent("CHAT_ACTIVITY_NEWMESSAGE"));
    }
}
