/*
 * Exercises the chat screen (MailActivity) under Robolectric, with the app's own profile and a
 * stored mail profile for Anna. chatWithAnna creates both profiles and opens the chat for Anna's
 * GCM id, with an optional "home" extra. homeTarget clicks the home button and reports which
 * screen it starts. The tests cover sending text and pictures, the oldest-first order of listed
 * messages, the pushes the backend records, home navigation, and how a reused list row switches
 * between text and picture.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Message;
import de.melsavex.cdate.domain.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

public class MailTest extends AppTestCase {

    /**
     * Set by chatWithAnna, so the first test can compare the push's sender with the own GCM id.
     */
    private Profile own;

    /**
     * The "home" extra chooses where the home button leads; with null it leads to the matches
     * screen, as the first test checks.
     */
    private MailActivity chatWithAnna(String home) throws Exception {
        own = ownProfile("m", null, null);
        ProfileHandler.getInstance().storeProfileForMail(otherProfile("anna", "Anna", "w", null, null, null));
        return Robolectric.buildActivity(MailActivity.class,
                new Intent().putExtra("gcm", "gcm-anna").putExtra("home", home)).setup().get();
    }

    /**
     * Assumes the click started an activity; if none was started, getNextStartedActivity returns
     * null and this line throws.
     */
    private static String homeTarget(MailActivity chat) {
        chat.findViewById(R.id.btn_home).performClick();
        return shadowOf(chat).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void chatSendsTextsButNoBlankOneOldestFirst() throws Exception {
        MailActivity chat = chatWithAnna(null);
        ProfileHandler.getInstance().storeMessage("gcm-anna", "Hi Max");
        // The one-second pause stores Anna's message clearly before the sent one, so the
        // oldest-first order checked below is deterministic.
        SystemClock.sleep(1000);
        EditText input = chat.findViewById(R.id.txt_inputText);
        // A blank input is cleared but not sent; only one push is checked below, so the blank text
        // produced none.
        input.setText("   ");
        chat.findViewById(R.id.btn_Send).performClick();
        assertEquals("", input.getText().toString());
        input.setText("Hi Anna");
        chat.findViewById(R.id.btn_Send).performClick();

        ListView list = chat.findViewById(R.id.listMail);
        // Sending runs asynchronously, so the test polls until both messages are in the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Hi Max", ((Message) list.getAdapter().getItem(0)).getText());
        assertEquals("Hi Anna", ((Message) list.getAdapter().getItem(1)).getText());
        List<Map<String, String>> pushes = backend.takePushes("gcm-anna");
        assertEquals(1, pushes.size());
        assertEquals("Hi Anna", pushes.get(0).get("message"));
        assertEquals(own.getGcm_id(), pushes.get(0).get("sender"));
        // The push carries the own GCM id as sender and the own profile's name, which is Max here.
        assertEquals("Max", pushes.get(0).get("name"));

        assertEquals(MatchesActivity.class.getName(), homeTarget(chat));
        // A chat opened with "home" set to "STARTSCREEN" leads back to the start screen instead.
        assertEquals(StartscreenActivity.class.getName(), homeTarget(
                Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("home", "STARTSCREEN")).setup().get()));

        // Dropping the profile table makes the next send fail, and the failure must appear as the
        // sendError dialog.
        dropTable("profile");
        input.setText("Still there?");
        chat.findViewById(R.id.btn_Send).performClick();
        waitFor(() -> app().getString(R.string.sendError).equals(String.valueOf(dialogMessage())));
    }

    @Test
    public void pictureIsSentShownFromTheCacheAndOpensAViewer() throws Exception {
        Uri uri = Uri.parse("content://media/picked/2");
        // The shadow content resolver serves this PNG under the URI, so the chooser result below
        // can hand the picture to the chat.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(300, 300)));
        MailActivity chat = chatWithAnna("MESSAGES");

        chat.findViewById(R.id.btn_Pic).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returning RESULT_OK with the URI to the chooser acts as the user's pick.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

        ListView list = chat.findViewById(R.id.listMail);
        // Also waits for a drawn child row, because the row view is inspected below.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // A picture travels as a key starting with "#PIC", and that key is also the listed
        // message's text; its row hides the text view and shows the image.
        String key = backend.takePushes("gcm-anna").get(0).get("message");
        assertTrue(key.startsWith("#PIC"));
        assertEquals(key, ((Message) list.getAdapter().getItem(0)).getText());
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.textListRow).getVisibility());
        ImageView image = row.findViewById(R.id.imageListRow);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Tapping the image opens a viewer through a content URI with read permission granted, and
        // the data behind that URI must decode as a bitmap.
        image.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(BitmapFactory.decodeStream(app().getContentResolver().openInputStream(viewer.getData())));
        // With "home" set to "MESSAGES", the button leads back to the conversation list.
        assertEquals(MessagesActivity.class.getName(), homeTarget(chat));
    }

    @Test
    public void textInARecycledPictureRowShowsTheText() throws Exception {
        MailActivity chat = chatWithAnna(null);
        // A stored "#PIC" message plus a sent text give one picture row and one text row.
        ProfileHandler.getInstance().storeMessage("gcm-anna", "#PIC-key");
        ((EditText) chat.findViewById(R.id.txt_inputText)).setText("Hi Anna");
        chat.findViewById(R.id.btn_Send).performClick();
        ListView list = chat.findViewById(R.id.listMail);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Makes no assumption about order: picture is the adapter position of the "#PIC" message,
        // and the other position is the text.
        int picture = ((Message) list.getAdapter().getItem(0)).getText().startsWith("#PIC") ? 0 : 1;
        // The picture row is passed as convertView for the text position, so the adapter must undo
        // the visibility changes the picture row made.
        View row = list.getAdapter().getView(1 - picture, list.getAdapter().getView(picture, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textListRow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageListRow).getVisibility());
    }
}
