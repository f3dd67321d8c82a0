/*
 * Shows someone else's profile read-only. It takes the Profile passed as the serializable extra
 * "prof" and fills text views with the same fields and the same gender mapping that
 * ProfileActivity uses for editing. It reports a "ProfileView" screen hit to the analytics
 * tracker, and onStart and onPause only call through to the superclass.
 */
package de.melsavex.cdate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.domain.Profile;

public class ProfileActivityView extends Activity {
    private Profile profile;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_view);


        // The launching intent must carry "prof", because every line below dereferences profile.
        profile = (Profile) getIntent().getSerializableExtra("prof");


        TextView name = (TextView) findViewById(R.id.name);
        name.setText(profile.getName());

        TextView description = (TextView) findViewById(R.id.description);
        description.setText(profile.getDescription());

        TextView age = (TextView) findViewById(R.id.age);
        age.setText(profile.getAge());

        TextView hobbies = (TextView) findViewById(R.id.hobbies);
        hobbies.setText(profile.getHobbies());

        TextView interest = (TextView) findViewById(R.id.interest);
        interest.setText(profile.getInterested());

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioSex);
        // "w" in any case checks female and any other value checks male. A null gender leaves the
        // group unchecked.
        if (profile.getGender() != null) {
            if (profile.getGender().equalsIgnoreCase("w")) {
                radioGroup.check(R.id.radioFemale);
            } else {
                radioGroup.check(R.id.radioMale);
            }

        }


        Tracker t = ((FlirtApplication) getApplication()).getTracker();
        t.setScreenName("ProfileView");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    protected void onPause() {
        super.onPause();
    }
}
