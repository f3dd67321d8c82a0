/*
 * Shows a centered dialog on a dimmed backdrop with one button that removes a conversation. A
 * click deletes the stored mail profile and all messages for the profile set through setProfile,
 * then reopens the messages screen. The deletion runs on the calling thread before the new screen
 * starts.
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
import de.melsavex.cdate.MessagesActivity;
import de.melsavex.cdate.R;
import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;

/**
 * The DialogBox for a profile in the list of messages. The user can then
 * delete the Profile from there
 */
public class MessageSubMenuDialog extends DialogFragment implements View.OnClickListener {
	private View dialogView;

	private Profile profile;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(null);
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.messages_sub_dialog_layout,
						null);

		Button remove = (Button) dialogView.findViewById(R.id.disconnectMatch);
		remove.setOnClickListener(this);

		// make background transparent
		Drawable d = new ColorDrawable(Color.BLACK);
		// An alpha of 130 out of 255 makes the black backdrop about 51 percent opaque.
		d.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(d);
		dialog.getWindow().setContentView(dialogView);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.disconnectMatch) {

			try {
				// Deletion happens only when a profile was set and it has both a unique id and a
				// gcm id; otherwise the click just reopens the messages screen.
				if (profile != null && profile.getUnique_id() != null && profile.getGcm_id() != null) {
					// The mail entry is keyed by the unique id, while the messages are keyed by
					// the gcm id.
					ProfileHandler.getInstance().deleteProfileMail(profile.getUnique_id());
					ProfileHandler.getInstance().deleteAllMessages(profile.getGcm_id());
				}
			} catch (SQLException e) {
				// A failed delete is logged and the flow continues, so the messages screen opens
				// either way.
				Crashlytics.logException(e);
			}

			Intent nextScreen = new Intent(FlirtApplication.getContext(), MessagesActivity.class);
			startActivity(nextScreen);

		}
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

}
