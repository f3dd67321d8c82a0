/*
 * Home screen that decides what the user may open. onCreate checks Play Services and starts
 * GCMRegistrationService when they are usable. It fetches the like count through GetLikesTask into
 * messageHandler, asks once for the location permission and shows the rate prompt. Of the four
 * buttons, the profile button always opens ProfileActivity, while flirt, matches and messages open
 * only when the "profileSubmitted" flag, written by ProfileActivity on save or delete, is true.
 * Otherwise a popup is shown.
 */
package de.melsavex.cdate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.melsavex.cdate.remote.GCMRegistrationService;
import de.melsavex.cdate.util.AppStore;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.RetryPolicy;

public class StartscreenActivity extends Activity implements View.OnClickListener,
        AppRate.OnShowListener {

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the location permission request in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOC = 229;

    /**
     * Store listing id used to build the market link in onRateAppClicked.
     */
    private final String APP_PACKAGE_NAME = "de.melsavex.cflirt";

    /**
     * Read once in onCreate. ProfileActivity starts a new start screen after a save or delete, and
     * that instance reads the updated flag.
     */
    private boolean profileSubmitted;


    /**
     * Receives the like count from GetLikesTask. Only a positive count reveals likeLayout and
     * writes the number, so a count of 0 changes nothing.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            Integer likes = msg.getData().getInt("likes");
            if (likes != null && likes > 0) {
                findViewById(R.id.likeLayout).setVisibility(View.VISIBLE);
                TextView text = (TextView) findViewById(R.id.likeNumbers);
                text.setText(likes.toString());
            }

        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startscreen);

        // When this returns false, a modal error dialog ends the app on OK, but the rest of
        // onCreate still runs behind it.
        if (!checkPlayServices()) {

            showAlertDialog(R.string.generalError, R.string.googleError, true);

            Tracker t = ((FlirtApplication) getApplication()).getTracker();
            t.setScreenName("No Play Services");
            t.send(new HitBuilders.AppViewBuilder().build());
        } else {
            // The registration service is started only when checkPlayServices passed, including
            // the store case it lets through.
            Intent intent = new Intent(this, GCMRegistrationService.class);
            startService(intent);


            Tracker t = ((FlirtApplication) getApplication()).getTracker();
            t.setScreenName("Startscreen" + AppStore.getAppStore());
            t.send(new HitBuilders.AppViewBuilder().build());
        }

        // The likes request runs whether or not Play Services are available.
        GetLikesTask likesTask = new GetLikesTask();
        likesTask.setHandler(messageHandler);
        likesTask.execute("");

        // Request the location permission if it is not granted yet
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. It is true after a plain denial, and
            // then no request is made here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOC);

        }


        Button button = (Button) findViewById(R.id.button_profile);
        button.setOnClickListener(this);

        Button button_flirt = (Button) findViewById(R.id.button_flirt);
        button_flirt.setOnClickListener(this);
        Button button_match = (Button) findViewById(R.id.button_match);
        button_match.setOnClickListener(this);
        Button button_mail = (Button) findViewById(R.id.button_mail);
        button_mail.setOnClickListener(this);

        // Same "data" file and key that ProfileActivity writes. A missing key counts as not
        // submitted.
        SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
        profileSubmitted = settings.getBoolean("profileSubmitted", false);


        // The prompt text and retry settings are passed to AppRate. This activity is the listener,
        // so the dismiss and click callbacks below are its tracking hooks.
        AppRate.with(this)
                .text(getResources().getString(R.string.rateText))
                .initialLaunchCount(3)
                .retryPolicy(RetryPolicy.EXPONENTIAL)
                .listener(this)
                .checkAndShow();

    }

    @Override
    public void onClick(View v) {
        // Only the profile button is ungated, so a new user can always reach the screen that sets
        // profileSubmitted.
        if (v.getId() == R.id.button_profile) {
            Intent nextScreen = new Intent(getApplicationContext(), ProfileActivity.class);

            // Starting new intent
            startActivity(nextScreen);
        }

        if (v.getId() == R.id.button_flirt) {

            if (profileSubmitted) {
                Intent nextScreen = new Intent(getApplicationContext(), FlirtActivity.class);

                // Starting new intent
                startActivity(nextScreen);
            } else showPopup(R.string.profileMessage);
        }

        if (v.getId() == R.id.button_match) {

            if (profileSubmitted) {
                Intent nextScreen = new Intent(getApplicationContext(), MatchesActivity.class);

                // Starting new intent
                startActivity(nextScreen);
            } else showPopup(R.string.profileMessage);
        }

        if (v.getId() == R.id.button_mail) {

            if (profileSubmitted) {
                Intent nextScreen = new Intent(getApplicationContext(), MessagesActivity.class);

                // Starting new intent
                startActivity(nextScreen);
            } else showPopup(R.string.profileMessage);
        }
    }

    /**
     * Informational only: the OK button just closes the dialog.
     */
    private void showPopup(final int text_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text_id)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Returns true when Play Services are available. If they are not, and AppStore reports the
     * store value checked below, it logs the result code and still returns true so the app carries
     * on. Otherwise a recoverable code shows the Play Services fix dialog and returns false, and
     * an unrecoverable code finishes the activity and returns false. For example, a recoverable
     * code shows that dialog, and onCreate then also shows the generalError dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (AppStore.getAppStore().equalsIgnoreCase("SAMSUNG")) {
                Tracker t = ((FlirtApplication) getApplication()).getTracker();
                t.setScreenName("Samsung No Play Services, Code " + resultCode);
                t.send(new HitBuilders.AppViewBuilder().build());

                return true;
            } else {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i("MAIN", "This device is not supported.");
                    finish();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog can't be cancelled. With exit set, OK finishes the activity and ends the whole
     * process with System.exit(0). Without it, OK only closes the dialog.
     */
    private void showAlertDialog(int title, int message, final boolean exit) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (exit) {
                    finish();
                    System.exit(0);
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onRateAppShowing(AppRate source, View dialogView) {

    }

    /**
     * Sends a "Rate Dismissed" screen hit to the analytics tracker.
     */
    @Override
    public void onRateAppDismissed() {
        Tracker t = ((FlirtApplication) getApplication()).getTracker();
        t.setScreenName("Rate Dismissed");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onRateAppClicked() {

        Tracker t = ((FlirtApplication) getApplication()).getTracker();
        t.setScreenName("Rate clicked");
        t.send(new HitBuilders.AppViewBuilder().build());

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PACKAGE_NAME)));
    }
}
