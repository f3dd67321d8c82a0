/*
 * Lets the user edit their own profile, attach a picture and then save or delete it. onCreate
 * loads the stored Profile through ProfileHandler into the form. onClick copies the form back into
 * that same Profile object, checks the required fields and hands it to StoreProfileTask or
 * DeleteProfileTask before opening StartscreenActivity. A picked picture goes through
 * onActivityResult, which shrinks it and uploads it on a worker thread; messageHandler shows the
 * progress and swaps the upload button for the save button. The GoogleApiClient connects in
 * onResume, and onConnected writes the last known location into the profile so the next save
 * carries it. The profile field is shared by the UI thread, the upload thread and the location
 * callback.
 */
package de.melsavex.cdate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.error.NoGCMException;
import de.melsavex.cdate.remote.BackendService;
import de.melsavex.cdate.remote.GCMRegistrator;
import de.melsavex.cdate.util.AppStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ProfileActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private AlertDialog alertDialog;

    private ProgressDialog progressDialog;
    /**
     * Byte length of the compressed picture being uploaded; messageHandler uses it as the progress
     * dialog's maximum, so it is set before the upload thread starts.
     */
    private int filesize = 0;

    private Profile profile;

    private GoogleApiClient googleApi;
    private Location myLastLocation;


    /**
     * The Handler is created while the activity is constructed on the main thread, so the upload
     * thread can post here and all view changes stay on the UI thread. A message may carry "bytes"
     * (progress so far) and "finished".
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getInt returns 0 when "bytes" is absent, so the final "finished" message also resets
            // the bar to 0 just before it is dismissed.
            int progress = msg.getData().getInt("bytes");
            // progressDialog is nulled in onPause, so progress that arrives after the screen was
            // paused updates nothing, but the button swap below still happens.
            if (progressDialog != null) {
                progressDialog.setMax(filesize);
                progressDialog.setProgress(progress);
            }

            boolean finished = msg.getData().getBoolean("finished");
            // "finished" is sent whether or not the upload returned a key, so the buttons swap in
            // both cases.
            if (finished) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // onClick treats a hidden upload button as a handled picture and skips the
                // uploadedPicture prompt after that.
                findViewById(R.id.uploadButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_save).setVisibility(View.VISIBLE);

            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // getProfileLocal runs before getRegistrationId, so on NoGCMException the loaded profile
        // is already assigned and the form below is still filled behind the error dialog.
        try {
            profile = ProfileHandler.getInstance().getProfileLocal();
            GCMRegistrator.getInstance().getRegistrationId();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            // The stored profile can't be read: the screen opens empty, as for a first start.
            profile = new Profile();
            profile.setUnique_id(FlirtApplication.getUserID());
        } catch (NoGCMException e) {
            Tracker t = ((FlirtApplication) getApplication()).getTracker();
            t.setScreenName("GCM ERROR " + AppStore.getAppStore());
            t.send(new HitBuilders.AppViewBuilder().build());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.errorGCM)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The OK button opens the start screen without finishing this
                            // activity, so it stays on the back stack.
                            Intent nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);

                            // Starting new intent
                            startActivity(nextScreen);
                        }
                    }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }

        EditText name = (EditText) findViewById(R.id.name);
        name.setText(profile.getName());



        EditText description = (EditText) findViewById(R.id.description);
        description.setText(profile.getDescription());
        InputFilter[] filterArrayDesc = new InputFilter[1];
        // The description is capped at 160 characters. Extra typing is dropped by the filter
        // rather than rejected at save time.
        filterArrayDesc[0] = new InputFilter.LengthFilter(160);
        description.setFilters(filterArrayDesc);

        EditText age = (EditText) findViewById(R.id.age);
        age.setText(profile.getAge());
        InputFilter[] filterArray = new InputFilter[1];
        // Age is stored as text and capped at two characters, e.g. "27". A third digit cannot be
        // typed.
        filterArray[0] = new InputFilter.LengthFilter(2);
        age.setFilters(filterArray);

        EditText hobbies = (EditText) findViewById(R.id.hobbies);
        hobbies.setText(profile.getHobbies());

        EditText interest = (EditText) findViewById(R.id.interest);
        interest.setText(profile.getInterested());

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioSex);
        // "w" in any case checks female. Any other non-null value checks male. A null gender
        // leaves both buttons unchecked.
        if (profile.getGender() != null) {
            if (profile.getGender().equalsIgnoreCase("w")) {
                radioGroup.check(R.id.radioFemale);
            } else {
                radioGroup.check(R.id.radioMale);
            }
        }


        Button button_save = (Button) findViewById(R.id.button_save);
        button_save.setOnClickListener(this);
        Button button_delete = (Button) findViewById(R.id.button_delete);
        button_delete.setOnClickListener(this);
        // All three buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.uploadButton).setOnClickListener(this);

        // Show the soft keyboard for the name field
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);

        // The client is only built here. It connects in onResume and disconnects in onPause.
        buildGoogleApiClient();

        Tracker t = ((FlirtApplication) getApplication()).getTracker();
        t.setScreenName("Profile");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Registers this activity for both the connection callbacks and the failure callback. Only the
     * location API is added.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApi = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    @Override
    public void onClick(View v) {
        // Request code 1 is the value onActivityResult matches when the chooser returns.
        if (v.getId() == R.id.uploadButton) {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            galleryIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(galleryIntent, getResources().getString(R.string.pictureChooser)), 1);
        }

        if (v.getId() == R.id.button_save) {


            // The text fields are copied into profile before validation, so the in-memory profile
            // holds the typed values even when the save is refused below.
            EditText name = (EditText) findViewById(R.id.name);
            if (name != null) {
                profile.setName(name.getText().toString());
            }

            EditText desc = (EditText) findViewById(R.id.description);
            if (desc != null) {
                profile.setDescription(desc.getText().toString());
            }

            EditText hobies = (EditText) findViewById(R.id.hobbies);
            if (hobies != null) {
                profile.setHobbies(hobies.getText().toString());
            }

            EditText interest = (EditText) findViewById(R.id.interest);
            if (interest != null) {
                profile.setInterested(interest.getText().toString());
            }

            RadioGroup gender = (RadioGroup) findViewById(R.id.radioSex);
            // Any state other than male, including nothing checked, saves "w". Gender is therefore
            // never empty when the check below runs.
            if (gender.getCheckedRadioButtonId() == R.id.radioMale) {
                profile.setGender("m");
            } else {
                profile.setGender("w");
            }

            EditText dob = (EditText) findViewById(R.id.age);
            profile.setAge(dob.getText().toString());

            // Age, name, description and gender must be non-empty. Hobbies and interests may be
            // blank. For example, name "Anna" with an empty description shows incompleteProfile,
            // and nothing is stored.
            if (profile.getAge() == null || profile.getAge().length() < 1 ||
                    profile.getName() == null || profile.getName().length() < 1 ||
                    profile.getDescription() == null || profile.getDescription().length() < 1 ||
                    profile.getGender() == null || profile.getGender().length() < 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.incompleteProfile)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();

                return;
            }


            // A still-visible upload button means no upload finished on this screen. OK saves
            // anyway, and Cancel leaves the user on the form.
            if (findViewById(R.id.uploadButton).getVisibility() == View.VISIBLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.uploadedPicture)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                storeProfile();
                            }
                        }
                )
                        .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );

                AlertDialog alert = builder.create();
                alert.show();

            } else {
                storeProfile();
            }
        }


        if (v.getId() == R.id.button_delete) {

            // The delete runs asynchronously. The flag reset and the navigation below do not wait
            // for it.
            DeleteProfileTask deleteProfileTask = new DeleteProfileTask();
            deleteProfileTask.setProfile(profile);
            deleteProfileTask.execute("");

            // Uses the same "data" file and "profileSubmitted" key that StartscreenActivity reads
            // to unlock its other buttons. commit writes synchronously, so the next screen sees
            // false.
            SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("profileSubmitted",false);
            editor.commit();

            Intent nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);

            // Starting new intent
            startActivity(nextScreen);


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The picked picture is scaled down, then uploaded off the main thread. Its key becomes
        // the photo_key that the next save stores; "finished" follows once it is set.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && imageReturnedIntent.getData() != null) {
            final byte[] file;
            try {
                InputStream imageStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                ByteArrayOutputStream picked = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the whole picked stream into memory in 4 KB chunks until read stops
                // returning data.
                for (int read; (read = imageStream.read(buffer)) > 0; ) {
                    picked.write(buffer, 0, read);
                }
                imageStream.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The 400×400 request sizes the decode, and the result is re-encoded as JPEG at
                // quality 90. Those JPEG bytes, not the original file, are uploaded and measured.
                UploadFileTask.decodeSampledBitmapFromResource(picked.toByteArray(), 400, 400)
                        .compress(Bitmap.CompressFormat.JPEG, 90, stream);
                file = stream.toByteArray();
            } catch (IOException e) {
                Crashlytics.logException(e);
                showAlertDialog(getResources().getString(R.string.fileError));
                return;
            }
            // filesize must be set before the thread starts, because the first progress message
            // already calls setMax with it.
            filesize = file.length;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The network upload runs on a plain thread. Only its messages touch the UI, and
            // setPhoto_key writes into the shared profile from this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String key = BackendService.getInstance().uploadFile(file, messageHandler);
                    // A null key leaves any earlier photo_key in place, so the save keeps the
                    // previous picture reference.
                    if (key != null) {
                        profile.setPhoto_key(key);
                    }
                    Message msg = new Message();
                    msg.getData().putBoolean("finished", true);
                    messageHandler.sendMessage(msg);
                }
            }).start();
        }

    }


    /**
     * The dialog can't be cancelled. OK opens a fresh ProfileActivity whose onCreate loads the
     * stored profile again, so edits made in this instance are not carried into it.
     */
    private void showAlertDialog(String erroMessage) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.messageError);
        alertDialogBuilder.setMessage(erroMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent nextScreen = new Intent(getApplicationContext(), ProfileActivity.class);

                // Starting new intent
                startActivity(nextScreen);


            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission is enough for getLastLocation. Without both, the
        // profile keeps its previous position.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // getLastLocation can return null, for example when no fix is cached, which the check
            // below handles.
            myLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApi);

            if (myLastLocation != null && profile != null) {
                // Coordinates are stored as decimal strings, e.g. 52.52 becomes "52.52". They
                // reach storage only on the next save.
                profile.setPosition_lat("" + myLastLocation.getLatitude());
                profile.setPosition_long("" + myLastLocation.getLongitude());
                Log.d("LocationIntent", "direct" + myLastLocation.getLatitude() + "," + myLastLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connects on every resume, matching the disconnect in onPause.
        if (googleApi != null) googleApi.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Disconnects only a connected client, so onResume's connect on the next resume starts
        // from a clean state.
        if (googleApi != null && googleApi.isConnected()) {
            googleApi.disconnect();
        }

        // Dismissing and nulling the dialog here keeps messageHandler from touching a dialog whose
        // window may be gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Rotates around the origin by angle degrees and filters while resampling. A null source gives
     * null.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        if (source == null) return null;

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * The flag is set to true and the start screen opens right away. The store task runs in the
     * background, and its outcome does not change either step.
     */
    private void storeProfile() {

        StoreProfileTask storeProfileTask = new StoreProfileTask();
        storeProfileTask.setProfile(profile);
        storeProfileTask.execute("");

        SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("profileSubmitted",true);
        editor.commit();

        Intent nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);

        // Starting new intent
        startActivity(nextScreen);
    }

}
