/*
 * Drives FlirtActivity under Robolectric against the backend that AppTestCase starts. Each test
 * stores an own profile, adds other users on the backend and opens the activity, then checks the
 * screen. Clicks on toolbar views, spinner choices and page changes play the user's part. Results
 * are checked on screen and through BackendService, for example a like count, or through the
 * reports the backend recorded. Loading runs on real threads, so each check that depends on the
 * network goes through waitFor.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.remote.BackendService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FlirtTest extends AppTestCase {

    private FlirtActivity flirt;
    private ViewPager pager;
    private Profile anna;

    /** Women at 27, 80, 255 and 504 km from Berlin, one without a position, and a man near by. */
    private void browse() throws Exception {
        // The own profile is a man in Berlin, and the pager is expected to hold the five women;
        // Carl shares Anna's position but does not appear.
        ownProfile("m", "52.52", "13.405");
        // Anna's photo key comes from a real upload of a 40x30 PNG, so her page can later show a
        // decoded bitmap.
        String key = BackendService.getInstance().uploadFileChat(png(40, 30));
        anna = otherProfile("anna", "Anna", "w", "52.39", "13.065", key);
        otherProfile("frida", "Frida", "w", "52.34", "14.55", null);
        // Hanna is stored with an upper-case W and still appears among the five pages, at index 2.
        otherProfile("hanna", "Hanna", "W", "53.55", "9.99", null);
        otherProfile("mia", "Mia", "w", "48.14", "11.58", null);
        // Nora has no position; she ends up on the last page with an empty distance text.
        otherProfile("nora", "Nora", "w", null, null, null);
        otherProfile("carl", "Carl", "m", "52.39", "13.065", null);
        flirt = Robolectric.setupActivity(FlirtActivity.class);
        pager = flirt.findViewById(R.id.gallery_item);
        // Waits for the adapter so that every later check sees the loaded profiles.
        waitFor(() -> pager.getAdapter() != null);
    }

    private String text(int id) {
        return ((TextView) flirt.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first toolbar child of the given class, or, when a tag is given, the first whose
     * tag also equals it; null if none matches.
     */
    private View toolbarView(Class<?> type, Object tag) {
        Toolbar toolbar = flirt.findViewById(R.id.mytoolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (type.isInstance(child) && (tag == null || tag.equals(child.getTag()))) return child;
        }
        return null;
    }

    @Test
    public void browsesOppositeGenderWithDistancesAndDownloadedPictures() throws Exception {
        browse();
        // Anna, the nearest woman at 27 km, is the first page shown.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Anna(25)", text(R.id.profileName));
        assertEquals(", 27 km", text(R.id.distance));
        assertEquals("About Anna", text(R.id.motto));
        // Passes once any pager page shows a BitmapDrawable instead of the colour drawable,
        // meaning Anna's picture has been downloaded.
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable) return true;
            }
            return false;
        });

        // Calls the listener directly to show the fifth page, Nora, who has no distance to show.
        flirt.onPageSelected(4);
        assertEquals("Nora(25)", text(R.id.profileName));
        assertEquals("", text(R.id.distance));
    }

    @Test
    public void spinnerPositionsSetTheDistance() throws Exception {
        browse();
        Spinner spinner = (Spinner) toolbarView(Spinner.class, null);
        flirt.onUserInteraction();
        // Position 1 keeps only Anna, and each further position adds the next woman by distance.
        // Position 0 brings back all five, including Nora.
        int[] expected = {5, 1, 2, 3, 4};
        for (int position : new int[]{1, 2, 3, 4, 0}) {
            // As Android reports a choice (Robolectric's setSelection would report it twice).
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
            // expected is indexed by the spinner position, so position 3 waits for 3 pages.
            waitFor(() -> pager.getAdapter().getCount() == expected[position]);
        }
    }

    @Test
    public void failedLoadShowsAnErrorAndNoPositionAWarning() throws Exception {
        ownProfile("w", null, null);
        // Nothing is expected to answer on port 1, so every request fails and the activity shows
        // the internet error.
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        flirt = Robolectric.setupActivity(FlirtActivity.class);
        waitFor(() -> app().getString(R.string.errorInternet).equals(dialogMessage()));

        // With no own position the spinner stays hidden, and the toolbar's text view opens the
        // position warning instead.
        assertEquals(View.INVISIBLE, toolbarView(Spinner.class, null).getVisibility());
        toolbarView(TextView.class, null).performClick();
        assertEquals(app().getString(R.string.positionWarning), dialogMessage());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        browse();
        ImageView match = flirt.findViewById(R.id.button_match);
        match.performClick();
        // The tag carries the like state: "on" after the first click and null after the second.
        assertEquals("on", match.getTag());
        // The like reaches the backend on another thread, so the count is polled.
        waitFor(() -> BackendService.getInstance().getLikes(anna) == 1);

        match.performClick();
        assertNull(match.getTag());
        waitFor(() -> BackendService.getInstance().getLikes(anna) == 0);
    }

    @Test
    public void afterATurnThePageShownIsTheOneLikedUntilTheListIsTooShort() throws Exception {
        browse();
        // Shows Hanna at index 2 without animation before the turn.
        pager.setCurrentItem(2, false);
        Configuration landscape = new Configuration(flirt.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        flirt.onConfigurationChanged(landscape);

        // The new activity after the turn must open on page 2, Hanna, and a like there must go to
        // her.
        flirt = Robolectric.setupActivity(FlirtActivity.class);
        ViewPager restored = flirt.findViewById(R.id.gallery_item);
        waitFor(() -> restored.getAdapter() != null);
        assertEquals(2, restored.getCurrentItem());
        assertEquals("Hanna(25)", text(R.id.profileName));
        flirt.findViewById(R.id.button_match).performClick();
        Profile hanna = BackendService.getInstance().getProfilebyGCM("gcm-hanna");
        waitFor(() -> BackendService.getInstance().getLikes(hanna) == 1);

        Spinner spinner = (Spinner) toolbarView(Spinner.class, null);
        flirt.onUserInteraction();
        // Position 1 leaves only Anna, so page 2 no longer exists and the shown page falls back to
        // her; the next like must go to Anna.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        waitFor(() -> restored.getAdapter().getCount() == 1);
        assertEquals("Anna(25)", text(R.id.profileName));
        flirt.findViewById(R.id.button_match).performClick();
        waitFor(() -> BackendService.getInstance().getLikes(anna) == 1);
    }

    @Test
    public void reportAfterConfirmation() throws Exception {
        browse();
        toolbarView(ImageView.class, "report").performClick();
        assertEquals(app().getString(R.string.reportMessage), dialogMessage());
        // Confirms the dialog; only after that is the report for Anna expected at the backend.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.reports().contains("anna"));
    }

    @Test
    public void mailStoresTheProfileAndOpensTheChat() throws Exception {
        browse();
        toolbarView(ImageView.class, "mail").performClick();

        // Mail stores the shown profile, Anna, locally as the only mail profile.
        assertEquals(1, ProfileHandler.getInstance().getMailProfiles().size());
        assertEquals("Anna", ProfileHandler.getInstance().getMailProfiles().get(0).getName());
        Intent chat = shadowOf(flirt).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("gcm-anna", chat.getStringExtra("gcm"));
        // The chat is addressed by Anna's gcm id and told to return to the start screen.
        assertEquals("STARTSCREEN", chat.getStringExtra("home"));
    }

    @Test
    public void interstitialComesAfterAGrowingNumberOfPageChanges() throws Exception {
        browse();
        SharedPreferences prefs = app().getSharedPreferences("data", Context.MODE_PRIVATE);
        // In each round the counter climbs to gap - 1 and the next change resets it to 0 and sets
        // the interval. For example, in round two, 21 changes leave the counter at 21, and the
        // 22nd resets it and sets counterInterval to 30; the interval stops growing at 40.
        int[] gaps = {12, 22, 32, 42};
        int[] intervals = {20, 30, 40, 40};
        for (int i = 0; i < gaps.length; i++) {
            // Each call selects page 0; only the number of calls matters.
            for (int page = 1; page < gaps[i]; page++) flirt.onPageSelected(0);
            assertEquals(gaps[i] - 1, prefs.getInt("counter", -1));
            flirt.onPageSelected(0);
            assertEquals(0, prefs.getInt("counter", -1));
            assertEquals(intervals[i], prefs.getInt("counterInterval", -1));
        }
    }
}
