/*
 * Tests the profile editor (ProfileActivity). It refuses to work before GCM registration, rejects
 * a profile without a name, and asks for confirmation when no picture was uploaded. A confirmed
 * save stores the profile locally and on the backend, together with the device location. Further
 * tests cover an unreadable local profile, a picked picture that becomes the photo key, and
 * deletion everywhere. submitted reads the "profileSubmitted" flag in the "data" preferences,
 * which StartscreenTest shows gating the other screens.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import de.melsavex.cdate.business.ProfileHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class ProfileTest extends AppTestCase {

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * False when the flag was never written.
     */
    private static boolean submitted() {
        return app().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("profileSubmitted", false);
    }

    @Test
    public void profileIsSavedWithItsLocationLocallyAndOnTheBackend() throws Exception {
        Robolectric.setupActivity(ProfileActivity.class);
        // Without GCM registration, opening the editor shows the errorGCM dialog.
        assertEquals(app().getString(R.string.errorGCM), dialogMessage());

        registerGCM();
        // With the permission granted and a simulated GPS fix, the editor reads latitude 52.52 and
        // longitude 13.405, which reach the backend as position_lat and position_long.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity edit = Robolectric.setupActivity(ProfileActivity.class);
        type(edit, R.id.age, "31");
        type(edit, R.id.description, "Likes long walks");
        edit.findViewById(R.id.radioFemale).performClick();
        edit.findViewById(R.id.button_save).performClick();
        // The name is still empty, so saving stops with the incompleteProfile dialog and leaves
        // the flag unset.
        assertEquals(app().getString(R.string.incompleteProfile), dialogMessage());
        assertFalse(submitted());

        type(edit, R.id.name, "Lena");
        edit.findViewById(R.id.button_save).performClick();
        // No picture was uploaded: the user confirms the save.
        assertEquals(app().getString(R.string.uploadedPicture), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Saving completes asynchronously; once the flag is set, the editor has moved on to the
        // start screen.
        waitFor(ProfileTest::submitted);
        assertEquals(StartscreenActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        String id = FlirtApplication.getUserID();
        // The backend copy is written separately from the local one, so the test polls for it.
        waitFor(() -> backend.profile(id) != null);
        Map<String, String> stored = backend.profile(id);
        assertEquals("Lena", stored.get("name"));
        assertEquals("w", stored.get("gender"));
        assertEquals("52.52", stored.get("position_lat"));
        assertEquals("13.405", stored.get("position_long"));
        assertEquals("Likes long walks", ProfileHandler.getInstance().getProfileLocal().getDescription());
    }

    @Test
    public void unreadableStoredProfileOpensAnEmptyEditor() throws Exception {
        registerGCM();
        // Dropping the table makes reading the stored profile fail, and the editor must still
        // open, with empty fields.
        dropTable("profile");
        Activity edit = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("", ((EditText) edit.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void pickedPictureIsUploadedAndBecomesThePhotoKey() throws Exception {
        ownProfile("m", null, null);
        Uri uri = Uri.parse("content://media/picked/1");
        // The shadow resolver serves an 800 by 600 PNG under the picked URI.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(800, 600)));

        Activity edit = Robolectric.setupActivity(ProfileActivity.class);
        edit.findViewById(R.id.uploadButton).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Once the upload finishes, the upload button turns invisible and the save button is
        // visible.
        waitFor(() -> edit.findViewById(R.id.uploadButton).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button_save).getVisibility());

        edit.findViewById(R.id.button_save).performClick();
        String id = FlirtApplication.getUserID();
        waitFor(() -> backend.profile(id).get("photo_key") != null);
        String key = backend.profile(id).get("photo_key");
        // Downloading by the stored key gives back the image at its full 800-pixel width, and the
        // picture cache holds the same bytes.
        byte[] uploaded = ProfileHandler.getInstance().downloadPicture(key);
        assertEquals(800, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        assertArrayEquals(uploaded, ProfileHandler.getInstance().checkPicCache(key));
    }

    @Test
    public void deleteRemovesTheProfileEverywhere() throws Exception {
        ownProfile("m", null, null);
        String id = FlirtApplication.getUserID();
        Activity edit = Robolectric.setupActivity(ProfileActivity.class);
        // Deleting clears the submitted flag, returns to the start screen, and removes the profile
        // on the backend and locally, where the local profile then has no name.
        edit.findViewById(R.id.button_delete).performClick();

        assertFalse(submitted());
        assertEquals(StartscreenActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> backend.profile(id) == null && ProfileHandler.getInstance().getProfileLocal().getName() == null);
    }
}
