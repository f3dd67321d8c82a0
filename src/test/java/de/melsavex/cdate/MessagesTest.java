/*
 * Tests the conversation list (MessagesActivity) and the chat screen as messages arrive by push.
 * annaWrites sends a message through the backend. It then replays each push recorded for the own
 * GCM id as a GCM RECEIVE intent, delivered to the service that the manifest registers for that
 * action, so the app handles it as it would on a device. conversationWithAnna creates the own
 * profile and Anna's profile and delivers a first message. The tests then check the list rows, the
 * "newMessages" marker in the "data" preferences, picture pushes, and deletion through the dialog
 * and the row buttons.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Message;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.remote.BackendService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class MessagesTest extends AppTestCase {

    /**
     * Set by conversationWithAnna; annaWrites addresses Anna's message and reads pushes by this
     * profile's GCM id, so it must be set first.
     */
    private Profile own;

    /** Anna writes to the user; GCM delivers the push to the service the manifest registers for it. */
    private void annaWrites(String text) throws Exception {
        BackendService.getInstance().sendMessage("gcm-anna", own.getGcm_id(), text, "Anna");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
        // The listener class is found by resolving the RECEIVE intent against the manifest, and
        // the first matching service is used.
        String listener = app().getPackageManager().queryIntentServices(push, 0).get(0).serviceInfo.name;
        for (Map<String, String> data : backend.takePushes(own.getGcm_id())) {
            push.putExtra("from", "YOUR_GCM_SENDER_ID");
            // Each recorded push's data entries become extras of the intent, as GCM delivers them,
            // before the service is created and started once for that push.
            for (Map.Entry<String, String> entry : data.entrySet()) push.putExtra(entry.getKey(), entry.getValue());
            Robolectric.buildService(Class.forName(listener).asSubclass(android.app.Service.class), push).create().startCommand(0, 1);
        }
    }

    private void conversationWithAnna() throws Exception {
        own = ownProfile("m", null, null);
        otherProfile("anna", "Anna", "w", null, null, null);
        annaWrites("Hi Max");
    }

    /**
     * Lists are filled asynchronously, so this waits until the list has an adapter before
     * returning it.
     */
    private static ListView listOf(Activity activity, int id) throws Exception {
        ListView list = activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Assumes the "newMessages" set has been stored; otherwise getStringSet returns the null
     * default and contains throws.
     */
    private static boolean newMessageFrom(String gcm) {
        return app().getSharedPreferences("data", Context.MODE_PRIVATE).getStringSet("newMessages", null).contains(gcm);
    }

    @Test
    public void pushedMessageIsListedMarkedShownAndReloadsAnOpenChat() throws Exception {
        conversationWithAnna();
        MessagesActivity messages = Robolectric.setupActivity(MessagesActivity.class);
        ListView list = listOf(messages, R.id.listMatches);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.profileListName)).getText().toString());
        // The row shows the new-message marker while Anna's GCM id is in the preferences set.
        assertEquals(View.VISIBLE, row.findViewById(R.id.profileListNewMessage).getVisibility());
        assertTrue(newMessageFrom("gcm-anna"));

        MailActivity chat = Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("gcm", "gcm-anna")).setup().get();
        ListView mails = listOf(chat, R.id.listMail);
        assertEquals("Hi Max", ((Message) mails.getAdapter().getItem(0)).getText());
        // Opening the chat for Anna removes her id from the set.
        assertFalse(newMessageFrom("gcm-anna"));
        // A restart reads the preferences' file.
        assertFalse(new String(Files.readAllBytes(new File(app().getDataDir(), "shared_prefs/data.xml").toPath()),
                StandardCharsets.UTF_8).contains("gcm-anna"));

        // A push that arrives while the chat is open makes it reload, so a second message appears.
        annaWrites("Are you there?");
        waitFor(() -> mails.getAdapter().getCount() == 2);
    }

    @Test
    public void pushedPictureIsFetchedShownInTheOpenChatAndOpensAViewer() throws Exception {
        conversationWithAnna();
        MailActivity chat = Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("gcm", "gcm-anna")).setup().get();
        ListView mails = listOf(chat, R.id.listMail);
        // The pushed text is an uploaded picture key; the chat fetches the picture and shows it at
        // its full width of 300 pixels.
        annaWrites(BackendService.getInstance().uploadFileChat(png(300, 200)));
        // Also waits for two drawn child rows, because row 1 is inspected below.
        waitFor(() -> mails.getAdapter().getCount() == 2 && mails.getChildCount() == 2);

        ImageView image = mails.getChildAt(1).findViewById(R.id.imageListRow);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat).getNextStartedActivity().getAction());
    }

    @Test
    public void dialogDeletesAConversation() throws Exception {
        conversationWithAnna();
        MessagesActivity messages = Robolectric.setupActivity(MessagesActivity.class);
        // Clicking row 0 shows the dialog, and executePendingTransactions commits it so that
        // findFragmentByTag can find it.
        listOf(messages, R.id.listMatches).performItemClick(null, 0, 0);
        messages.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) messages.getFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.disconnectMatch).performClick();

        // Deleting removes both Anna's mail profile and her stored messages, then restarts the
        // conversation list.
        assertTrue(ProfileHandler.getInstance().getMailProfiles().isEmpty());
        assertTrue(ProfileHandler.getInstance().getMessageList("gcm-anna").isEmpty());
        assertEquals(MessagesActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowButtonsOpenTheChatAndTheProfileAndRemoveTheConversation() throws Exception {
        conversationWithAnna();
        MessagesActivity messages = Robolectric.setupActivity(MessagesActivity.class);
        ListView list = listOf(messages, R.id.listMatches);
        View row = list.getAdapter().getView(0, null, list);

        // The send button opens the chat for Anna's GCM id and tells it to return to the
        // conversation list.
        row.findViewById(R.id.profileListSendButton).performClick();
        Intent chat = shadowOf(messages).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("gcm-anna", chat.getStringExtra("gcm"));
        assertEquals("MESSAGES", chat.getStringExtra("home"));

        row.findViewById(R.id.profileListPicture).performClick();
        Intent view = shadowOf(messages).getNextStartedActivity();
        // The intent from the picture button is started as ProfileActivityView, and the
        // description shown must belong to Anna.
        Activity profile = Robolectric.buildActivity(ProfileActivityView.class, view).setup().get();
        assertEquals("About Anna", ((TextView) profile.findViewById(R.id.description)).getText().toString());

        // The remove button has the same effect as the dialog's delete.
        row.findViewById(R.id.profileListRemoveButton).performClick();
        assertTrue(ProfileHandler.getInstance().getMailProfiles().isEmpty());
        assertTrue(ProfileHandler.getInstance().getMessageList("gcm-anna").isEmpty());
        assertEquals(MessagesActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }
}
