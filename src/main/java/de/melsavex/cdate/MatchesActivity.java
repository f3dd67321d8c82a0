/*
 * Shows the user's matches as a list. onCreate starts a MatchesLoader under loader id 0 behind an
 * indeterminate progress dialog, and so does each onResume while no load is pending.
 * onLoadFinished dismisses the dialog. On a null result it shows an error dialog whose OK button
 * leads to the start screen. Otherwise it binds the profiles to a ProfileListAdapter, together
 * with the stored set of ids that have unread messages. Tapping a row opens a sub-menu dialog that
 * receives the local user's id and the tapped match's id.
 */
package de.melsavex.cdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.dialog.MatchSubMenuDialog;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.domain.ProfileListAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MatchesActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<Profile>>, AdapterView.OnItemClickListener {

	//Laden der Liste wird im Loader initiiert
	private ArrayList<Profile> profileList;
	private MatchesLoader loader;
	private ProgressDialog progressDialog;
	/**
	 * Set in reloadProfileList and cleared in onLoadFinished. onCreate already starts a load and
	 * onResume runs right after it, so without this flag that first load would be started twice.
	 */
	private boolean loaderRunning = false;
	
  	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_matches);
	
	
	//-------------Werbung------------
	 AdView mAdView = (AdView) findViewById(R.id.adView);
	 AdRequest adRequest = new AdRequest.Builder().build();
	 mAdView.loadAd(adRequest);
	 //-------------Werbung------------
	 
	// Get tracker.
		   Tracker t = ((FlirtApplication) getApplication()).getTracker();

	    // Set screen name.
	   t.setScreenName("Matches View");

	    // Send a screen view.
	   t.send(new HitBuilders.AppViewBuilder().build());
	
	ImageButton btn_home = (ImageButton) findViewById(R.id.btn_home);
	btn_home.setOnClickListener(this);
	
 	ListView list = (ListView) findViewById(R.id.listMatches);
 	list.setOnItemClickListener(this);	
	
	
	reloadProfileList();
	
	}
  	
  	 	
	public void onClick(View v) {
		if(v.getId() == R.id.btn_home){
			Intent nextScreen;
			nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);
			this.startActivity(nextScreen);
		}
		
	}
	
	private void reloadProfileList() {
		// A new dialog is built on every call. The field keeps only the latest one, and that is
		// the one onLoadFinished dismisses.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		loaderRunning = true;
		 // initLoader creates the loader for id 0 only the first time and returns the existing one
		 // afterwards. forceLoad then starts a new background load in either case, so each call
		 // fetches fresh data.
		 getLoaderManager().initLoader(0, null, this).forceLoad();				
	}

	@Override
	public Loader<ArrayList<Profile>> onCreateLoader(int id, Bundle args) {
		// Called by the LoaderManager only when no loader with this id exists yet. The field keeps
		// that instance.
		loader = new MatchesLoader(this);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Profile>> loader, ArrayList<Profile> data) {
		loaderRunning = false;
		if (progressDialog != null){
			progressDialog.dismiss();
		}
		
		// Null comes from MatchesLoader when the match query throws SQLException. The dialog
		// cannot be cancelled, and its only button goes to StartscreenActivity.
		if(data == null){
			showAlertDialog(getResources().getString(R.string.errorInternet));
		}else{
			
			profileList = data;
			
			SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
			 // This is the set of contact ids with unread messages, which MailActivity removes an
			 // id from when that chat is opened. Here it goes to the adapter with false as the
			 // last argument, where MessagesActivity passes true.
			 Set<String> messages = pref.getStringSet("newMessages", new HashSet<String>());
			 
			ProfileListAdapter adapter = 
		      new ProfileListAdapter(this, R.layout.contactlistrow, profileList, MatchesActivity.this, messages, false);
	     
			ListView listView = (ListView)findViewById(R.id.listMatches);
	      
			listView.setAdapter(adapter);
			
			
			// data is never null in this branch. So an empty list shows the no-matches text and
			// any other size hides it.
			if(data != null && data.size() == 0){
				findViewById(R.id.TextNoMatches).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.TextNoMatches).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Profile>> loader) {
		
		
	}
	
	 public void onResume() {
			super.onResume();
			// Reloads every time the screen comes back to the front, unless the load started
			// earlier has not finished yet.
			if(!loaderRunning){
				reloadProfileList();
			}
			
		}
	 
	 
	 
	  //Customized dialog
	  private void showAlertDialog(String erroMessage) {
		  
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
			// set title
			alertDialogBuilder.setTitle(R.string.messageError);
	 
			// set dialog message
			alertDialogBuilder
				.setMessage(erroMessage)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked go to the start screen
						Intent nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);
						MatchesActivity.this.startActivity(nextScreen);
					}
				  });
	 
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	  }
	  
	  private AlertDialog alertDialog;


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// profileList is only set by a successful load. position indexes the same list the adapter
		// was built from, so the row maps to that profile.
		if(profileList != null){
			//Start Dialog
			MatchSubMenuDialog dialog= new MatchSubMenuDialog();
			try {
				// Reading the local profile can throw SQLException. In that case the error is
				// logged and no dialog appears.
				dialog.setMyid(ProfileHandler.getInstance().getProfileLocal().getUnique_id());
				dialog.setMatchID(profileList.get(position).getUnique_id());
				dialog.show(getFragmentManager(), "dialog");
			} catch (SQLException exe) {
				Crashlytics.logException(exe);
			}
		}
			
		
			
	}
}
