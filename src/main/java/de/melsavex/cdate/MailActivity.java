package de.melsavex.cdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.melsavex.cdate.domain.MailListAdapter;
import de.melsavex.cdate.domain.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Chat screen for the contact given by the "gcm" extra. It lists the messages with that contact
 * and passes the id to every text send and picture upload.
 */
public class MailActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<Message>> {
	
	//Laden der Liste wird im Loader initiiert
	private ArrayList<Message> mailList;
	private MailLoader loader;
	private String gcm_id;
	private String homeTarget;
	private ProgressDialog progressDialog;
	private AlphaAnimation alphaUp;
	
	/**
	 * Built on the main thread with the no-argument constructor, so handleMessage runs on the UI
	 * thread. Any message from the send or upload task reloads the list; what 1, a failed send,
	 * also shows the error dialog.
	 */
	private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
              super.handleMessage(msg);
              if (msg.what == 1) showAlertDialog(getResources().getString(R.string.sendError));
              //reload Liste
              reloadMailList();
        }

  };
  
  	//Activity wird beendet, weg vom cursor
  	protected void onPause() {
		// Paired with the registration in onResume. Both go through the application context, so
		// the unregister must use that same context.
		super.onPause();
		this.getApplicationContext().unregisterReceiver(mMessageReceiver);
	}
  
  	//Neue Message kommt an
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	     reloadMailList();
	  }
	};
	
	public void onResume() {
		super.onResume();
		// Listens only while the screen is visible. A "CHAT_ACTIVITY_NEWMESSAGE" broadcast reloads
		// the list.
		this.getApplicationContext().registerReceiver(mMessageReceiver,
	      new IntentFilter("CHAT_ACTIVITY_NEWMESSAGE"));
	}
	
	
	//Aktivity wird gestartet - Listen  aufbauen
	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
		
		// Either extra may be null. Without "gcm" the send button is hidden; without "home" the
		// home button opens MatchesActivity.
		gcm_id = getIntent().getStringExtra("gcm");
		homeTarget = getIntent().getStringExtra("home");
		
		reloadMailList();
		
		ImageButton btn_send = (ImageButton) findViewById(R.id.btn_Send);
		btn_send.setOnClickListener(this);
		
		float alphaValue = 0.75f;
		// Start and end alpha are the same, so this is no fade. With fillAfter it holds the views
		// at 75% opacity.
		alphaUp = new AlphaAnimation(alphaValue, alphaValue);
		alphaUp.setFillAfter(true);
		btn_send.startAnimation(alphaUp);
		
		if(gcm_id == null){
			btn_send.setVisibility(View.INVISIBLE);
		}else{
			btn_send.setVisibility(View.VISIBLE);
		}
		
		ImageButton btn_pic = (ImageButton) findViewById(R.id.btn_Pic);
		btn_pic.setOnClickListener(this);
		btn_pic.startAnimation(alphaUp);
		
		
		ImageButton btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_home.setOnClickListener(this);
		btn_home.startAnimation(alphaUp);
	
		EditText txtEdit = (EditText) findViewById(R.id.txt_inputText);
		txtEdit.setAnimation(alphaUp);
		// Drawable alpha runs from 0 to 255, so 75 is roughly 29% opacity.
		txtEdit.getBackground().setAlpha(75);
		//-------------Werbung------------
		 AdView mAdView = (AdView) findViewById(R.id.adView);
		 AdRequest adRequest = new AdRequest.Builder().build();
		 mAdView.loadAd(adRequest);
		 //-------------Werbung------------
		
		 SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
		 // Opening the chat marks it read. The contact's id is dropped from "newMessages", the set
		 // the list screens pass to ProfileListAdapter. The stored set is copied, so commit sees the
		 // change and writes it synchronously.
		 Set<String> messages = new HashSet<String>(pref.getStringSet("newMessages", new HashSet<String>()));
		 if(messages.contains(gcm_id)){
			 messages.remove(gcm_id);
		 }
		 
		 SharedPreferences.Editor editor = pref.edit();
		 editor.putStringSet("newMessages", messages);
		 editor.commit();
		 
		 
		// Get tracker.
	   Tracker t = ((FlirtApplication) getApplication()).getTracker();

	    // Set screen name.
	   t.setScreenName("Chat View");

	    // Send a screen view.
	   t.send(new HitBuilders.AppViewBuilder().build());

	}
		
		public void onClick(View v) {
			
			if(v.getId() == R.id.btn_Send){
				//Send Messages to Server
				EditText txtEdit = (EditText) findViewById(R.id.txt_inputText);
				
				// Blank or whitespace-only input is not sent, but the field is still cleared
				// below. The text goes out untrimmed.
				if(txtEdit.getText().toString().trim().length() > 0){
					 SendMessageTask task = new SendMessageTask();
					 task.setHandler(messageHandler);
					 task.execute(gcm_id, txtEdit.getText().toString());
					 
					// Get tracker.
						   Tracker t = ((FlirtApplication) getApplication()).getTracker();

				    // Set screen name.
				   t.setScreenName("SendMessage");

				    // Send a screen view.
				   t.send(new HitBuilders.AppViewBuilder().build());
				}
				
				
				txtEdit.setText("");
				txtEdit.setAnimation(alphaUp);
				ImageButton btn_send = (ImageButton) findViewById(R.id.btn_Send);
				btn_send.startAnimation(alphaUp);
				
				// This runs right after the send starts, so the new message may not show yet.
				// messageHandler reloads again on any message it gets.
				reloadMailList();
			}
			
			if(v.getId() == R.id.btn_Pic){
				//Send Picture
				
				//Chooser intent
				//MakephotoIntent, GalleryIntent
	            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
	         // Filter to show only images, using the image MIME data type.
	         // If one wanted to search for ogg vorbis files, the type would be "audio/ogg".
	         // To search for all documents available via installed storage providers,
	         // it would be "*/*".
	            galleryIntent.setType("image/*");

	            Intent makeCameraPictImageIntent =
	               new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                  
	 
	            // Create the "Chooser" intent with the gallery and make photo Intent
	            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
	           
	            chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
	            chooserIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.pictureChooser));
	          
	 
	            // Adds the camera as a second choice next to the gallery picker.
	            Intent[] intentArray = {makeCameraPictImageIntent};
	            // Request code 1 must match the check in onActivityResult.
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
	 
	            // Launch the Chooser intent
	            startActivityForResult(chooserIntent, 1);
				
			}
			
			if(v.getId() == R.id.btn_home){
				Intent nextScreen;
				nextScreen = new Intent(getApplicationContext(), MatchesActivity.class);
				
				// Matching ignores case. Any other or missing value keeps MatchesActivity.
				if(homeTarget != null && homeTarget.equalsIgnoreCase("STARTSCREEN")){
					nextScreen = new Intent(getApplicationContext(), StartscreenActivity.class);
				}
				if(homeTarget != null && homeTarget.equalsIgnoreCase("MESSAGES")){
					nextScreen = new Intent(getApplicationContext(), MessagesActivity.class);
				}
				
				this.startActivity(nextScreen);
			}
		}
		
		private void reloadMailList() {
			 // After the first call, initLoader returns the existing loader 0, so onCreateLoader
			 // runs once. forceLoad starts a fresh load on every call.
			 getLoaderManager().initLoader(0, null, this).forceLoad();				
		}



		@Override
		public Loader<ArrayList<Message>> onCreateLoader(int id, Bundle args) {
			// gcm_id is fixed into the loader here, and later reloads reuse it.
			loader = new MailLoader(this, gcm_id);
			return loader;
		}



		@Override
		public void onLoadFinished(Loader<ArrayList<Message>> loader, ArrayList<Message> data) {
			// Dismisses the dialog shown during a picture upload. Reloads without an upload have
			// none.
			if(progressDialog != null) progressDialog.dismiss();
			
			mailList = data;
			MailListAdapter adapter = 
		      new MailListAdapter(this, R.layout.messagelistrow, mailList, MailActivity.this);
	     
			ListView listView = (ListView)findViewById(R.id.listMail);
	      
			listView.setAdapter(adapter);

			
		}



		@Override
		public void onLoaderReset(Loader<ArrayList<Message>> loader) {
			
			
		}
		
		
		//Chooser - Bild wurde gewählt/gemacht
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Handles only the chooser started with code 1 and a successful result. A cancelled
		    // pick does nothing.
		    if (requestCode == 1 ) {
		    	if (resultCode == Activity.RESULT_OK ) {
		        
		            Bitmap thumbNail = null;
		            
				     // A gallery pick returns a content URI. A camera capture without an output
				     // URI has no data URI and puts a small bitmap in the "data" extra instead.
				     if (data.getData()!=null) {  
				          Uri mImageCaptureUri = data.getData();
				          
				          try {
				        	  InputStream imageStream = getContentResolver().openInputStream(
				        			  mImageCaptureUri);
				        	  thumbNail = BitmapFactory.decodeStream(imageStream);  
				        	  imageStream.close();
								  
							}catch (FileNotFoundException exe) {  
								  // A failed read logs the error, shows the dialog and returns
								  // without uploading.
								  Crashlytics.logException(exe);
								  //Hier muss eine Fehlermeldung auftreten
								  showAlertDialog(getResources().getString(R.string.fileError));
								  return;  
							}catch (IOException exe2) {
								Crashlytics.logException(exe2);
								//Hier muss eine Fehlermeldung auftreten
								showAlertDialog(getResources().getString(R.string.fileError));
								 return;
							}
				      } else {  
				    	  
				          //handle image capture from camera   
				          thumbNail = (Bitmap) data.getExtras().get("data");  
				          
				      }
				     // The upload task gets messageHandler, so any message it posts reloads the
				     // list.
				     UploadFileTask task = new UploadFileTask();
				     task.setCtx(this);
				     task.setFile(thumbNail);
				     task.setHanler(messageHandler);
				     task.execute(gcm_id);
					// One ProgressDialog is reused across uploads, and onLoadFinished dismisses
					// it.
					if(progressDialog != null){
				    	  progressDialog.show();
				      }else{
				    	  progressDialog = new ProgressDialog(this);
				    	  progressDialog.show();
				      }
					 super.onActivityResult(requestCode, resultCode, data);
		        
		    	}
		    }
		}
		
		
		  //Customized dialog
		  private void showAlertDialog(String erroMessage) {
			  
				// The dialog cannot be cancelled. OK always leads to StartscreenActivity. It is
				// kept in alertDialog.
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
							MailActivity.this.startActivity(nextScreen);
						}
					  });
		 
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		  }
		  
		  AlertDialog alertDialog;

}
