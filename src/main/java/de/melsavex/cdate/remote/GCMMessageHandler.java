package de.melsavex.cdate.remote;

import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.domain.Profile;

import java.io.IOException;

/**
 * Class for handling messages to be sent with GCM.
 * 
 */
public class GCMMessageHandler {
    
    /**
     * Shared by every send and incremented before use, so the first message id is 1. It restarts
     * at 0 with each new process.
     */
    public static int messageID = 0;
    
    /**
     * Sends a GCM message with the given message string to the receiver.
     * @param message
     *            - The message to be sent.
     * @param receiver
     *            - The Profile to receive the message.
     * @throws IOException
     *            - Thrown if the message cannot be sent.
     */
    public static void sendGCMMessage(String message,
            Profile receiver)
            throws IOException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(FlirtApplication.getContext());
        messageID++;
        Bundle b = new Bundle();
        b.putString("my_message", message);
        // The counter goes out as a decimal string message id, and the text travels under the
        // "my_message" key.
        gcm.send(receiver.getGcm_id(),
                messageID + "", b);
    }

}
