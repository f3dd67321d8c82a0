/*
 * Lists the contacts from ProfileHandler.getMailProfiles using the same loader, progress dialog
 * and reload-on-resume pattern as the matches screen. A null result brings up an error dialog that
 * leads to the start screen. Otherwise the profiles are bound to a ProfileListAdapter with the set
 * of ids holding unread messages and true as the last argument. Tapping a row opens
 * MessageSubMenuDialog for that profile.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.dialog.MessageSubMenuDialog;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.domain.ProfileListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessagesActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<Profile>>, AdapterView.OnItemClickListener {

	//Laden der Liste wird im Loader initiiert
	private ArrayList<Profile> profileList;
	private MessagesLoader loader;
	private ProgressDialog progressDialog;
	/**
	 * Guards onResume so that the load started in onCreate is not started a second time right
	 * after it. onLoadFinished clears it.
	 */
	private boolean loaderRunning = false;
	
  	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_messages);
	
	
	//-------------Werbung------------
	 AdView mAdView = (AdView) findViewById(R.id.adView);
	 AdRequest adRequest = new AdRequest.Builder().build();
	 mAdView.loadAd(adRequest);
	 //-------------Werbung------------
	 
	// Get tracker.
		   Tracker t = ((FlirtApplication) getApplication()).getTracker();

	    // Set screen name.
	   t.setScreenName("Messages View");

	    // Send a screen view.
	   t.send(new HitBuilders.AppViewBuilder().build());
	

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
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		loaderRunning = true;
		 // The loader for id 0 is created only once and reused afterwards. forceLoad starts a new
		 // fetch on every call.
		 getLoaderManager().initLoader(0, null, this).forceLoad();				
	}

	@Override
	public Loader<ArrayList<Profile>> onCreateLoader(int id, Bundle args) {
		loader = new MessagesLoader(this);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Profile>> loader, ArrayList<Profile> data) {
		loaderRunning = false;
		if (progressDialog != null){
			progressDialog.dismiss();
		}
		
		// MessagesLoader returns null when getMailProfiles throws SQLException.
		if(data == null){
			showAlertDialog(getResources().getString(R.string.errorInternet));
		}else{
			
			profileList = data;
			
			SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
			 // Contains ids whose chats have unread messages. MailActivity removes an id when its
			 // chat is opened.
			 Set<String> messages = pref.getStringSet("newMessages", new HashSet<String>());
			 
			 ImageButton btn_home = (ImageButton) findViewById(R.id.btn_home);
			 // The home button gets its listener only here, after a successful load. Before that,
			 // or after a failed load, tapping it does nothing.
			 btn_home.setOnClickListener(this);
			ProfileListAdapter adapter = 
		      new ProfileListAdapter(this, R.layout.contactlistrow, profileList, MessagesActivity.this, messages, true);
	     
			ListView listView = (ListView)findViewById(R.id.listMatches);
	      
			listView.setAdapter(adapter);
			// Rows also become clickable only once data has arrived, and onItemClick reads
			// profileList, which this same branch has just set.
			listView.setOnItemClickListener(this);
			
			
			// data is non-null here, so only the size matters. A size of zero shows the empty-list
			// text and any other size hides it.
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
			// Returning to the screen refreshes the list unless a load is still pending.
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
						MessagesActivity.this.startActivity(nextScreen);
					}
				  });
	 
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	  }
	  
	  private AlertDialog alertDialog;


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(profileList != null){
				//Start Dialog
				MessageSubMenuDialog dialog= new MessageSubMenuDialog();
				// The dialog receives the Profile object itself, not just its id as the matches
				// screen passes.
				dialog.setProfile(profileList.get(position));
				dialog.show(getFragmentManager(), "dialog");
		}
			
	}
}
