/*
 * Checks ProfileHandler's storage rules and a few helpers directly, without screens. The rules
 * are: own and mail profiles are kept apart by user id, each picture key gets one cache row, the
 * cache is emptied above 500 pictures, and each chat keeps its last 100 messages. The helpers are
 * the bitmap sample size, the quality message and the upstream GCM message.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.melsavex.cdate.business.MailService;
import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Message;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.remote.BackendService;
import de.melsavex.cdate.remote.GCMMessageHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppTestCase {

    @Test
    public void ownProfileAndMailProfilesAreSplitByTheUserId() throws Exception {
        ownProfile("m", null, null);
        ProfileHandler handler = ProfileHandler.getInstance();
        handler.storeProfileForMail(otherProfile("anna", "Anna", "w", null, null, null));
        // Storing the same mail profile twice still gives one mail entry, and it never replaces
        // the own profile.
        handler.storeProfileForMail(otherProfile("anna", "Anna", "w", null, null, null));

        assertEquals("Max", handler.getProfileLocal().getName());
        List<Profile> mail = handler.getMailProfiles();
        assertEquals(1, mail.size());
        assertEquals("Anna", mail.get(0).getName());
    }

    @Test
    public void pictureCacheHoldsOneRowPerKeyAndKeepsNoFailedDownload() throws Exception {
        ProfileHandler handler = ProfileHandler.getInstance();
        assertNull(handler.checkPicCache("#PIC9"));
        handler.storePicToChache(new byte[]{9}, "#PIC9");
        assertArrayEquals(new byte[]{9}, handler.checkPicCache("#PIC9"));
        // A second store under a key that is already cached leaves checkPicCache returning null
        // for that key, as the test expects.
        handler.storePicToChache(new byte[]{8}, "#PIC9");
        assertNull(handler.checkPicCache("#PIC9"));

        String backendUrl = System.getProperty("backend.url");
        // Downloads here take the backend URL from this property, so pointing it elsewhere makes
        // the download return null; the property is restored before the real upload.
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        assertNull(handler.downloadPicture("#PIC1"));
        System.setProperty("backend.url", backendUrl);
        String key = BackendService.getInstance().uploadFileChat(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, handler.downloadPicture(key));
        assertArrayEquals(new byte[]{1, 2}, handler.checkPicCache(key));
    }

    @Test
    public void cacheIsEmptiedAbove500Pictures() throws Exception {
        ProfileHandler handler = ProfileHandler.getInstance();
        // checkCacheSize keeps 500 entries; one more makes it empty the whole cache, including the
        // newest entry.
        for (int i = 0; i < 500; i++) handler.storePicToChache(new byte[]{1}, "#PIC" + i);
        handler.checkCacheSize();
        assertArrayEquals(new byte[]{1}, handler.checkPicCache("#PIC0"));

        handler.storePicToChache(new byte[]{1}, "#PIC500");
        handler.checkCacheSize();
        assertNull(handler.checkPicCache("#PIC0"));
        assertNull(handler.checkPicCache("#PIC500"));
    }

    @Test
    public void chatKeepsTheLast100Messages() throws Exception {
        ProfileHandler handler = ProfileHandler.getInstance();
        // The short pauses keep the 101 messages in order; only messages 2 to 101 remain, oldest
        // first, and a second read still returns 100.
        for (int i = 1; i <= 101; i++) {
            handler.storeMessage("gcm-anna", "message " + i);
            SystemClock.sleep(10);
        }
        ArrayList<Message> kept = handler.getMessageList("gcm-anna");
        assertEquals(100, kept.size());
        assertEquals("message 2", kept.get(0).getText());
        assertEquals("message 101", kept.get(99).getText());
        assertEquals(100, handler.getMessageList("gcm-anna").size());
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1600;
        options.outHeight = 1200;
        // For 1600 by 1200 at 200 by 200, the size doubles while both halved sides still reach
        // 200: 800x600 gives 2, then 400x300 gives 4, then 200x150 stops, so the result is 4.
        assertEquals(4, UploadFileTask.calculateInSampleSize(options, 200, 200));
        options.outWidth = 150;
        options.outHeight = 150;
        // An image no larger than the request is not subsampled, so 150 by 150 gives 1.
        assertEquals(1, UploadFileTask.calculateInSampleSize(options, 200, 200));
    }

    @Test
    public void qualityMessageAndUpstreamGcmMessageGoOut() throws Exception {
        MailService.getInstance().send("Nice app & more");
        assertEquals("Nice app & more", backend.qualityMessages().get(0));

        Profile anna = otherProfile("anna", "Anna", "w", null, null, null);
        // messageID is a static counter that sendGCMMessage raises by one for each message; the
        // last recorded bundle carries it as message_id, next to the recipient and the text.
        int before = GCMMessageHandler.messageID;
        GCMMessageHandler.sendGCMMessage("hello", anna);
        Bundle sent = GoogleCloudMessaging.sentMessages.get(GoogleCloudMessaging.sentMessages.size() - 1);
        assertEquals("gcm-anna", sent.getString("to"));
        assertEquals("hello", sent.getString("my_message"));
        assertEquals(String.valueOf(before + 1), sent.getString("message_id"));
    }
}
