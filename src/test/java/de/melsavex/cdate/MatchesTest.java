/*
 * Checks the matches screen (MatchesActivity). With no mutual likes it shows the empty-state text,
 * and only profiles liked in both directions through toggleMatch are listed. Clicking a match
 * opens the "dialog" fragment, whose disconnect button ends the match. A row that showed a picture
 * is reused for a profile without one.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.remote.BackendService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MatchesTest extends AppTestCase {

    @Test
    public void mutualLikesAreListedAndTheDialogEndsAMatch() throws Exception {
        Profile own = ownProfile("m", null, null);
        MatchesActivity none = Robolectric.setupActivity(MatchesActivity.class);
        waitFor(() -> none.findViewById(R.id.TextNoMatches).getVisibility() == View.VISIBLE);

        // Anna gets a real uploaded file key, so her listed profile must carry a file.
        String key = BackendService.getInstance().uploadFileChat(new byte[]{1, 2, 3});
        otherProfile("anna", "Anna", "w", null, null, key);
        otherProfile("bea", "Bea", "w", null, null, null);
        BackendService backendService = BackendService.getInstance();
        // The own user and Anna like each other; Bea is liked only one way and must not appear,
        // which leaves one listed match.
        backendService.toggleMatch(own.getUnique_id(), "anna");
        backendService.toggleMatch("anna", own.getUnique_id());
        backendService.toggleMatch(own.getUnique_id(), "bea");

        MatchesActivity matches = Robolectric.setupActivity(MatchesActivity.class);
        ListView list = matches.findViewById(R.id.listMatches);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, matches.findViewById(R.id.TextNoMatches).getVisibility());
        Profile anna = (Profile) list.getAdapter().getItem(0);
        assertEquals("Anna", anna.getName());
        assertNotNull(anna.getFile());

        // The click shows the dialog fragment, and executePendingTransactions commits it so that
        // findFragmentByTag can find it.
        list.performItemClick(null, 0, 0);
        matches.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) matches.getFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.disconnectMatch).performClick();
        // Disconnecting restarts the matches screen, and the match is removed on the backend
        // asynchronously, hence the polling.
        assertEquals(MatchesActivity.class.getName(), shadowOf(matches).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> backendService.getMatches(own).isEmpty());
    }

    @Test
    public void profileWithoutPictureInARecycledRowShowsThePlainPicture() throws Exception {
        Profile own = ownProfile("m", null, null);
        otherProfile("anna", "Anna", "w", null, null, BackendService.getInstance().uploadFileChat(png(40, 30)));
        otherProfile("bea", "Bea", "w", null, null, null);
        for (String other : new String[]{"anna", "bea"}) {
            BackendService.getInstance().toggleMatch(own.getUnique_id(), other);
            BackendService.getInstance().toggleMatch(other, own.getUnique_id());
        }
        ListView list = Robolectric.setupActivity(MatchesActivity.class).findViewById(R.id.listMatches);
        waitFor(() -> list.getAdapter() != null);

        // Finds Anna's position by her file, since the list order is not assumed.
        int anna = ((Profile) list.getAdapter().getItem(0)).getFile() != null ? 0 : 1;
        View annaRow = list.getAdapter().getView(anna, null, list);
        // Bea's row is built from Anna's row, so the adapter must replace the loaded picture with
        // the gallery placeholder resource.
        ImageView picture = list.getAdapter().getView(1 - anna, annaRow, list).findViewById(R.id.profileListPicture);
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
