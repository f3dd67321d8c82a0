/*
 * Tests the start screen (StartscreenActivity) and GCM registration. The first test checks that
 * opening the start screen starts the registration service, requests fine location and shows the
 * like count. It also checks that only the profile button works until the "profileSubmitted" flag
 * is set. The second test checks that registration stores a token and that the upgrade receiver
 * starts registration again.
 */
package de.melsavex.cdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.melsavex.cdate.remote.BackendService;
import de.melsavex.cdate.remote.GCMRegistrationService;
import de.melsavex.cdate.remote.GCMRegistrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartscreenTest extends AppTestCase {

    @Test
    public void startShowsLikesAndGatesScreensUntilAProfileIsSubmitted() throws Exception {
        // One like from Anna to the current user, which the counter must show as "1".
        BackendService.getInstance().toggleMatch("anna", FlirtApplication.getUserID());

        final Activity start = Robolectric.setupActivity(StartscreenActivity.class);
        assertEquals(GCMRegistrationService.class.getName(),
                shadowOf(start).getNextStartedService().getComponent().getClassName());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        // Discards the activity started during setup, so that later getNextStartedActivity calls
        // only see what the clicks start.
        shadowOf(start).getNextStartedActivity();
        waitFor(() -> start.findViewById(R.id.likeLayout).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) start.findViewById(R.id.likeNumbers)).getText().toString());

        start.findViewById(R.id.button_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Without a submitted profile, each of these buttons shows profileMessage and starts
        // nothing.
        for (int button : new int[]{R.id.button_flirt, R.id.button_match, R.id.button_mail}) {
            start.findViewById(button).performClick();
            assertEquals(start.getString(R.string.profileMessage), dialogMessage());
            assertNull(shadowOf(start).getNextStartedActivity());
        }

        // commit writes the flag synchronously, so a start screen set up right after it reads the
        // flag.
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("profileSubmitted", true).commit();
        Activity submitted = Robolectric.setupActivity(StartscreenActivity.class);
        submitted.findViewById(R.id.button_flirt).performClick();
        assertEquals(FlirtActivity.class.getName(), shadowOf(submitted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationStoresATokenAndAnUpgradeRegistersAgain() throws Exception {
        registerGCM();
        assertNotNull(GCMRegistrator.getInstance().getRegistrationId());

        // Plays Android's part: the receiver that the manifest registers for the upgrade gets it.
        Intent upgrade = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        String receiver = app().getPackageManager().queryBroadcastReceivers(upgrade, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app(), upgrade);
        // The receiver must start GCMRegistrationService on the application context, where the
        // next started service is read.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrationService.class.getName(), started.getComponent().getClassName());
    }
}
