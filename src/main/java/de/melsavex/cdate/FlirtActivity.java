/*
 * Lets the user browse other profiles in a ViewPager gallery filled by a ProfileLoader, filtered
 * by a distance chosen in a toolbar spinner, with toolbar buttons to report or mail the shown
 * profile and a button to toggle a match. galleryPosition is the shared state: it indexes
 * profileList for every button, is saved to the "data" preferences on configuration changes and is
 * read back in onCreate and onCreateLoader. Each load goes from reloadProfileList through
 * onCreateLoader to onLoadFinished, which installs the adapter and shows the details of the
 * current page. onPageSelected also counts page changes in preferences to show interstitial ads at
 * growing intervals.
 */
package de.melsavex.cdate;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.domain.ProfileImageAdapter;

import java.sql.SQLException;
import java.util.ArrayList;

public class FlirtActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<Profile>>, ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener{

	/**
	 * Search radius handed to each new ProfileLoader; onItemSelected sets it to 0, 30, 100, 500 or
	 * 1000.
	 */
	private int distance = 0;

	/**
	 * Index into profileList of the page being shown.
	 */
	private int galleryPosition;
	
	/**
	 * Null until the first successful load; every button branch checks that it is non-empty before
	 * indexing.
	 */
	private ArrayList<Profile> profileList;
	
	private ProfileLoader loader;
	/**
	 * Created anew by each reloadProfileList and dismissed in onLoadFinished or before recreate.
	 */
	private ProgressDialog progressDialog;
	
	private AlertDialog alertDialog;
	
	/**
	 * Stays false until the first onUserInteraction, so the selection the spinner reports when it
	 * is first laid out does not start a reload.
	 */
	private boolean userIsInteracting;

	private InterstitialAd interstitial;
	
	/**
	 * Pushes the current profileList into the gallery adapter and redraws it when any message
	 * arrives; a message before the first load does nothing.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(profileList != null){
				ViewPager gallery = (ViewPager) findViewById(R.id.gallery_item);
				((ProfileImageAdapter)gallery.getAdapter()).setDataList(profileList);
				gallery.getAdapter().notifyDataSetChanged();


			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flirt);
		
	    
	    

	    Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
	    setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		 toolbar.setTitle(null);
		 toolbar.setOnMenuItemClickListener(this);
		 
		// Restores the page saved by onConfigurationChanged, so the recreated screen can return to
		// the same profile.
		SharedPreferences prefs = FlirtActivity.this.getSharedPreferences("data", Context.MODE_PRIVATE);
		
		galleryPosition = prefs.getInt("galleryPosition", 0);

	    
		// The spinner is built in code; the order of its entries in the distance array must match
		// the cases in onItemSelected.
		Spinner spinner = new Spinner(this);

		 // Create an ArrayAdapter using the string array and a default spinner layout
		 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.distance, android.R.layout.simple_spinner_item);
		 
		 // Specify the layout to use when the list of choices appears
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		 // Apply the adapter to the spinner
		 spinner.setAdapter(adapter);
		 
		 spinner.setOnItemSelectedListener(this);

		
		 TextView distanceLabel = new TextView(this);
		 distanceLabel.setText(R.string.distanceLabel);
		 distanceLabel.setTextSize(15);
		 
		 
		 toolbar.addView(distanceLabel);
		 toolbar.addView(spinner);
		 
		 try {
			// Without a stored latitude for the own profile, the spinner is hidden and tapping the
			// label shows the position warning through onClick's TextView branch.
			if( ProfileHandler.getInstance().getProfileLocal().getPosition_lat()==null){
				 spinner.setVisibility(View.INVISIBLE);
				 distanceLabel.setOnClickListener(this);
			 }
		 } catch (SQLException e) {
			Crashlytics.logException(e);
		 }
		 
		 
		 // Both toolbar buttons share this params object: 48 by 48 pixels with a 50 pixel left
		 // margin.
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		 params.width=48;
		 params.height=48;
		 params.setMargins(50, 0, 0, 0);


		 ImageButton reportButton = new ImageButton(this);
		 
		 reportButton.setImageResource(R.drawable.excl);
		 reportButton.setPadding(0,0,0,0);
		 reportButton.setLayoutParams(params);
		 reportButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 reportButton.setBackgroundColor(Color.TRANSPARENT);
		 reportButton.setOnClickListener(this);
		 // These buttons are created without ids, so onClick tells them apart by their tags.
		 reportButton.setTag("report");
		 
		 ImageButton sendMailButton = new ImageButton(this);
		 
		 sendMailButton.setImageResource(R.drawable.mail);
		 sendMailButton.setPadding(0,0,0,0);
		 sendMailButton.setLayoutParams(params);
		 sendMailButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 sendMailButton.setBackgroundColor(Color.TRANSPARENT);	 
		 sendMailButton.setOnClickListener(this);
		 sendMailButton.setTag("mail");
		 
		 toolbar.addView(reportButton);
		 toolbar.addView(sendMailButton);
		 
		ViewPager gallery = (ViewPager) findViewById(R.id.gallery_item);
		gallery.addOnPageChangeListener(this);
		
		ImageView btnMatch = (ImageView) findViewById(R.id.button_match);
		btnMatch.setOnClickListener(this);
		
		// Starts the first load; the result arrives in onLoadFinished.
		reloadProfileList();
		
		
		
	    // Loaded up front so an ad may be ready when onPageSelected first calls
	    // displayInterstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    
	    AdRequest adRequest = new AdRequest.Builder().build();

	    interstitial.loadAd(adRequest);
	    
	    
	    // Reports a screen view for this activity to the application's analytics tracker.
	    FlirtApplication application = (FlirtApplication) getApplication();
	    Tracker t = application.getTracker();

	    t.setScreenName("Flirt Activity");

	    t.send(new HitBuilders.AppViewBuilder().build());
	    
	    
		
	}
	
	
	@Override
	public void onClick(View v) {
		// The profile is captured as final, so the dialog's OK button reports the one shown when
		// the dialog opened, even if the user pages on before confirming.
		if ((v.getTag()!=null && v.getTag().equals("report"))&&profileList != null&&profileList.size()>0) {
			final Profile tempProfile = profileList.get(galleryPosition);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(R.string.reportMessage)
                   .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                	   @Override
                	   public void onClick(DialogInterface dialog, int id) {
                		   ReportProfileTask task = new ReportProfileTask();
                   		task.execute(tempProfile.getUnique_id());

                	   }
                   })
                   .setNegativeButton(R.string.dialogAbort, new DialogInterface.OnClickListener() {
                	   @Override
                	   public void onClick(DialogInterface dialog, int id) {
	                	  
                	   }
                   });
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();			
		}else{
			// The match task starts first; then the icon, the tag and the profile's match flag (0
			// or 1) flip based on the button's current tag, which setProfileDataToPic keeps in
			// step with the flag.
			if (v.getId() == R.id.button_match&&profileList != null&&profileList.size()>0) {

				TogglematchTask task = new TogglematchTask();
				task.setProfileMatch(profileList.get(galleryPosition));
				task.execute();
	 			ImageView matchButton = (ImageView) findViewById(R.id.button_match);

				if ((matchButton.getTag()!=null && matchButton.getTag().equals("on"))) {		

					matchButton.setImageResource(R.drawable.match_off);

					matchButton.setTag(null);

					profileList.get(galleryPosition).setMatch(0);
				}else{

					matchButton.setImageResource(R.drawable.match_on);
					matchButton.setTag("on");
					profileList.get(galleryPosition).setMatch(1);
				}
				
				ViewPager gallery = (ViewPager) findViewById(R.id.gallery_item);
				// Redraws the pages so the adapter reflects the changed match flag.
				gallery.getAdapter().notifyDataSetChanged();
			}

			if ((v.getTag()!=null && v.getTag().equals("mail"))&&profileList != null&&profileList.size()>0) {
				
				
				try {
					// If storing fails, the exception is logged and MailActivity still opens.
					ProfileHandler.getInstance().storeProfileForMail(profileList.get(galleryPosition));
				} catch (SQLException e) {
					Crashlytics.logException(e);
				}

				Intent nextScreen = new Intent(FlirtApplication.getContext(), MailActivity.class);
				// MailActivity receives the recipient's gcm id and a home marker as extras.
				nextScreen.putExtra("gcm", profileList.get(galleryPosition).getGcm_id());
					nextScreen.putExtra("home", "STARTSCREEN");
				startActivity(nextScreen);
				
			}
			
			// Only the distance label gets a listener and is a TextView; the ImageButtons and the
			// match ImageView are not TextViews, so they never reach this branch.
			if(v instanceof TextView){
				showWarningDialog(getResources().getString(R.string.positionWarning));
				
			}
		}
	}

	/**
	 * initLoader hands back an existing loader with id 0 rather than a new one, so a distance
	 * change must restart the loader first, as onItemSelected does.
	 */
	private void reloadProfileList(){
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		
		progressDialog.show();
		

		getLoaderManager().initLoader(0, null, this).forceLoad();	
	    
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
	
		return false;
	}


	@Override
	public Loader<ArrayList<Profile>> onCreateLoader(int id, Bundle args) {
		// Each new loader takes the current distance; galleryPosition is re-read from preferences
		// here, so a restart after a distance change returns to the saved page, not the current
		// one.
		ProfileLoader profileLoader = new ProfileLoader(this,distance);
		SharedPreferences prefs = FlirtActivity.this.getSharedPreferences("data", Context.MODE_PRIVATE);
			
		galleryPosition = prefs.getInt("galleryPosition", 0);
		return profileLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Profile>> loader,
			ArrayList<Profile> data) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
			
		// A null result is treated as a network error; the dialog's OK button leads to
		// ProfileActivity.
		if(data == null){
			showAlertDialog(getResources().getString(R.string.errorInternet));
		}else{
			profileList = data;

			ViewPager gallery = (ViewPager) findViewById(R.id.gallery_item);

			
			try {
				String gender="";
				
				// The adapter gets the opposite letter to the own gender: "M" gives "W", and any
				// other value gives "M".
				if(ProfileHandler.getInstance().getProfileLocal().getGender().equalsIgnoreCase("M")){
					gender = "W";
					
				}else{
					gender = "M";
				}
				ProfileImageAdapter adapter = new ProfileImageAdapter(data,gender);
				gallery.setAdapter(adapter);
			} catch (SQLException e) {
				Crashlytics.logException(e);
			}
			

			// After every load the pager and the details show galleryPosition, or the first page
			// when the new list is too short for it.
			if(profileList!=null&&profileList.size()>0){
				// Example: a saved position of 7 with a list of 5 profiles starts at page 0.
				if(galleryPosition >= profileList.size()){
					galleryPosition = 0;
				}
				gallery.setCurrentItem(galleryPosition, false);
				setProfileDataToPic(profileList.get(galleryPosition));
			}
		
			ImageView matchButton = (ImageView) findViewById(R.id.button_match);
			// An empty list hides the match button, but only the name is blanked; the other detail
			// views keep their old text.
			if(profileList== null||profileList.size()==0){
				clearProfile();
				matchButton.setVisibility(View.GONE);
			}else{
				matchButton.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Profile>> loader) {

		
	}


	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Either orientation saves the position; other changes recreate the screen without saving
		// it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			SharedPreferences prefs = FlirtActivity.this.getSharedPreferences("data", Context.MODE_PRIVATE);
			prefs.edit().putInt("galleryPosition", galleryPosition).commit();
			
		}
		// The new screen shows its own dialog for the load it starts.
		if (progressDialog != null) progressDialog.dismiss();
		// onCreate then reads the saved position back, and the new load shows the same page.
		recreate();
	}
	/**
	 * Shows the details of the new page, then paces interstitial ads by counting page changes.
	 */
	@Override
	public void onPageSelected(int position) {
		galleryPosition = position;
		if(profileList!=null){
			Profile tempProfile = profileList.get(position);
			
			setProfileDataToPic(tempProfile);
		}
		
		SharedPreferences prefs = FlirtActivity.this.getSharedPreferences("data", Context.MODE_PRIVATE);
		int counter = prefs.getInt("counter", 0);
		int counterInterval = prefs.getInt("counterInterval", 10);
		
		// With the defaults, counter climbs from 0 to 11 over eleven changes, and the twelfth
		// change tries an ad and raises the interval to 20. The next try comes 22 changes later,
		// and the interval stops growing at 40. The counter resets even when no ad was loaded.
		if(counter > counterInterval){
			displayInterstitial();
			counter = 0;
			if(counterInterval < 40){
				counterInterval = counterInterval+10;
			}else{
				counterInterval =40;
			}
		}else{
			counter++;
		}
		
		// Both values are committed synchronously, so the pacing carries over to later visits.
		SharedPreferences.Editor editor = FlirtActivity.this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		editor.putInt("counter", counter);
		editor.putInt("counterInterval", counterInterval);
		editor.commit();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	
		
	}
	
	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() {
	  // If the ad has not loaded yet, this turn is skipped. A shown ad is used up, so the next
	  // one is requested.
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	    interstitial.loadAd(new AdRequest.Builder().build());
	  }
	}
	
	private void setProfileDataToPic(Profile profile){
		
		TextView textView = (TextView) findViewById(R.id.profileName);
		textView.setText(profile.getName()+"("+profile.getAge()+")");
		// The name is black for "M" and white for any other gender value.
		if(profile.getGender().equalsIgnoreCase("M")){
			textView.setTextColor(Color.parseColor("#000000"));
		}else{
			textView.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		TextView textView2 = (TextView) findViewById(R.id.distance);
		// findViewById returns null when the layout has no such view. A profile without a distance
		// shows empty text; otherwise, for example, 12 becomes ", 12 km".
		if(textView2 != null){
			String distance = profile.getDistance() != null ? ", " + profile.getDistance() + " km":"";
			textView2.setText(distance);
		}

		
		TextView textView3 = (TextView) findViewById(R.id.motto);
		textView3.setText(profile.getDescription());

		TextView textView4 = (TextView) findViewById(R.id.hobby);
		textView4.setText(profile.getHobbies());

		TextView textView5 = (TextView) findViewById(R.id.interested);
		textView5.setText(profile.getInterested());

		
ImageView matchButton = (ImageView) findViewById(R.id.button_match);
	// Only 1 counts as a match; any other value shows the off icon and clears the tag that onClick
	// reads.
	if(profile.getMatch()==1){
	
		matchButton.setImageResource(R.drawable.match_on);
		matchButton.setTag("on");
	}else{

		matchButton.setImageResource(R.drawable.match_off);
		matchButton.setTag(null);
	}
	}

	private void clearProfile(){

		TextView textView = (TextView) findViewById(R.id.profileName);
		textView.setText("");

	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Reloads only after the user has touched the screen.
		if(userIsInteracting){
			
			// Positions 0 to 4 map to 0, 30, 100, 500 and 1000; any other position falls back to
			// 0.
			switch (position) {
			case 0:
				distance = 0;
				break;
			case 1:
				distance = 30;
				break;
			case 2:
				distance = 100;
				break;
			case 3:
				distance = 500;
				break;
			case 4:
				distance = 1000;
				break;
			default:
				distance = 0;
				break;
			}
			
			// restartLoader makes onCreateLoader build a ProfileLoader with the new distance;
			// reloadProfileList then shows the progress dialog and forces the load again.
			getLoaderManager().restartLoader(0, null, this).forceLoad();	
			reloadProfileList();
		}
		

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

		
	}
	

	/**
	 * Remembers that the user has interacted, so spinner selections reload the list.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	    userIsInteracting = true;
	}

	
	
	/**
	 * This error dialog cannot be dismissed with back; its only button opens ProfileActivity, and
	 * the instance is kept in alertDialog.
	 */
	private void showAlertDialog(String erroMessage){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FlirtActivity.this);
 
				alertDialogBuilder.setTitle(R.string.messageError);
				alertDialogBuilder
					.setMessage(erroMessage)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent nextScreen = new Intent(
									getApplicationContext(),
									ProfileActivity.class);
							
							startActivity(nextScreen);
						}

					});
			    
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
	}
	
	
	/**
	 * Also cannot be cancelled with back, but its OK button only closes it.
	 */
	private void showWarningDialog(String erroMessage){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FlirtActivity.this);
 
				alertDialogBuilder.setTitle(R.string.messageWarning);
				alertDialogBuilder
					.setMessage(erroMessage)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}

					});
			    
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
	}
	
}
