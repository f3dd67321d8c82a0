/*
 * Shows a small centered dialog over a dimmed backdrop with one disconnect button for an entry in
 * the match list. The caller sets both IDs through the setters before the dialog is shown. A click
 * hands them to the profile handler on a new thread and reopens the matches screen without waiting
 * for that thread.
 */
package de.melsavex.cdate.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.MatchesActivity;
import de.melsavex.cdate.R;
import de.melsavex.cdate.business.ProfileHandler;

/**
 * The DialogBox for a profile in the list of matches. The user can then
 * delete the Profile from there
 */
public class MatchSubMenuDialog extends DialogFragment implements
					View.OnClickListener {
    /**
     * Root of the inflated layout, kept so that the button lookup and the window content use the
     * same view.
     */
    private View dialogView;

    private String matchID;

    private String myid;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    super.onCreate(null);
	    Dialog dialog =
					new Dialog(getActivity(),
	                    android.R.style.Theme_Holo_Dialog_NoActionBar);
	    dialogView =
	    getActivity().getLayoutInflater().inflate(
						R.layout.match_sub_dialog_layout, null);

	    Button remove = (Button) dialogView.findViewById(R.id.disconnectMatch);
	    remove.setOnClickListener(this);

		// make background transparent
	    Drawable d = new ColorDrawable(Color.BLACK);
	    // An alpha of 130 out of 255 leaves the black backdrop about 51 percent opaque, so the
	    // screen behind stays partly visible.
	    d.setAlpha(130);
	    dialog.getWindow().setBackgroundDrawable(d);
	    dialog.getWindow().setContentView(dialogView);
	    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.gravity = Gravity.CENTER;
	    // A tap outside the dialog closes it without toggling anything.
	    dialog.setCanceledOnTouchOutside(true);
	    return dialog;
	}

	@Override
	public void onClick(View view) {
	    if (view.getId() == R.id.disconnectMatch) {
	        // The handler call runs off the UI thread; any exception it throws is caught inside
	        // run and only logged to Crashlytics, so the user sees no error.
	        Thread thread =
						new Thread(new Runnable() {

					@Override
							public void run() {
							// toggles the match in the db
        	                try {
        	                    ProfileHandler.getInstance().toggleMatch(
                                        myid, matchID);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
							}
						});
			thread.start();

	        // This starts right after thread.start with no join, so the matches screen may load
	        // before the toggle has finished.
	        Intent nextScreen =
						new Intent(FlirtApplication.getContext(),
	                    MatchesActivity.class);

			startActivity(nextScreen);

	    }
	}

	public String getMatchID() {
	    return matchID;
	}

	public void setMatchID(String matchID) {
	    this.matchID = matchID;
	}

	public String getMyid() {
	    return myid;
	}

	public void setMyid(String myid) {
	    this.myid = myid;
	}
}
