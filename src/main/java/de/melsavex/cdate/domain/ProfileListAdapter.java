/*
 * Builds profile list rows with a shortened name, a new-message marker, a picture or a placeholder
 * icon, a send button and a remove button. Each clickable view carries its row position as an
 * Integer tag, and the shared click handler reads that tag back to pick the profile. A click
 * either stores the profile and opens the mail screen, opens the profile view, or deletes the
 * profile's mail and messages and reopens the messages screen. The mailView flag changes both the
 * button label and the mail intent.
 */
package de.melsavex.cdate.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.MailActivity;
import de.melsavex.cdate.MessagesActivity;
import de.melsavex.cdate.ProfileActivityView;
import de.melsavex.cdate.R;
import de.melsavex.cdate.business.ProfileHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

public class ProfileListAdapter extends ArrayAdapter<Profile> implements View.OnClickListener {
    private boolean isInsertedAutomatically;

    /**
     * the Context + ArrayList etc. are set in the Constructor
     */
    private Context ctx;

    private ArrayList<Profile> list;

    private int viewResourceId;

    private Activity parent;

    /**
     * Gcm ids of profiles with unread mail; a row shows its marker when its profile's gcm id is in
     * this set.
     */
    private Set<String> newMail;
    
    /**
     * True when the list is shown as the messages list; it relabels the send button and adds a
     * home extra to the mail screen intent.
     */
    private boolean mailView;

    public ProfileListAdapter(Context context, int resource, ArrayList<Profile> objects,
                    Activity par, Set<String> newMail, boolean mailView) {
        super(context, resource, objects);
        ctx = context;
        list = objects;
        viewResourceId = resource;
        parent = par;
        this.newMail = newMail;
        this.mailView = mailView;
    }

    /**
     * builds a nice row to put on the screen
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inside this method the parent parameter hides the Activity field of the same name;
        // onClick uses the field.
        View v = convertView;
        if (v == null) {

            LayoutInflater vi =
                            (LayoutInflater) getContext().getSystemService(
                                            Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);

        }

        TextView tview = (TextView) v.findViewById(R.id.profileListName);
        // Names longer than 14 characters are shortened by sizeString, so a 20-character name
        // shows only its first 13.
        tview.setText(sizeString(list.get(position).getName()));
        tview.setGravity(Gravity.LEFT);
        tview.setTextSize(17);
        tview.setTextColor(Color.parseColor("#FFFFFF"));
        
        TextView tnewMessage = (TextView) v.findViewById(R.id.profileListNewMessage);
        if (newMail.contains(list.get(position).getGcm_id())) {
        		tnewMessage.setVisibility(View.VISIBLE);
        } else {
        		tnewMessage.setVisibility(View.GONE);
        }

        ImageView pic = (ImageView) v.findViewById(R.id.profileListPicture);
        pic.setOnClickListener(this);
        // The position tag lets onClick find the profile; it is rewritten on every bind because
        // recycled rows move to new positions.
        pic.setTag(Integer.valueOf(position));
        if (list.get(position).getFile() != null) {
            Bitmap bitmap =
                            BitmapFactory.decodeByteArray(list.get(position).getFile(), 0,
                                            list.get(position).getFile().length);
            pic.setImageBitmap(bitmap);

        } else {
            // Profiles without picture bytes get a stock gallery icon, which also replaces any
            // bitmap left over in a recycled row.
            pic.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        isInsertedAutomatically = true;

        Button message = (Button) v.findViewById(R.id.profileListSendButton);
        // The label only changes in mail view; otherwise the layout's own text stays.
        if (mailView) {
        	message.setText(R.string.button_messages);
        }
        message.setOnClickListener(this);
        message.setTag(Integer.valueOf(position));

        ImageView remove = (ImageView) v.findViewById(R.id.profileListRemoveButton);
        remove.setOnClickListener(this);
        remove.setTag(Integer.valueOf(position));

        return v;
    }

    /**
     * retrieves the listsize as integer
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * cuts the string to fit the right size
     */
    private String sizeString(String input) {
        // Up to 14 characters pass unchanged; longer input is cut to 13 characters, so a
        // 15-character name loses two.
        if (input != null) {
            if (input.length() > 14) {
                return input.substring(0, 13);
            }
        }
        return input;
    }

    @Override
    public void onClick(View v) {

        // Views without a position tag are ignored; a view has one id, so it can enter only the
        // branch for that id.
        if (v != null && v.getTag() != null) {
            int pos = ((Integer) v.getTag()).intValue();

            if (v.getId() == R.id.profileListSendButton) {
                
                try {
                    // The profile is stored before the mail screen starts; a failed store is only
                    // logged, and the screen still opens.
                    ProfileHandler.getInstance().storeProfileForMail(list.get(pos));
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }

                Intent nextScreen =
                                new Intent(FlirtApplication.getContext(), MailActivity.class);
                // The mail screen gets the gcm id under the key gcm, and in mail view also gets
                // home set to MESSAGES.
                nextScreen.putExtra("gcm", list.get(pos).getGcm_id());
                if (mailView) {
            		nextScreen.putExtra("home", "MESSAGES");
                }

                parent.startActivity(nextScreen);
            }

            if (v.getId() == R.id.profileListPicture) {
                Intent nextScreen =
                                new Intent(FlirtApplication.getContext(), ProfileActivityView.class);
                nextScreen.putExtra("prof", list.get(pos));
                parent.startActivity(nextScreen);
            }
            if (v.getId() == R.id.profileListRemoveButton) {
                
                try {
                    Profile profile = list.get(pos);
                    // As in the message dialog, deletion runs only for a non-null profile that has
                    // both ids, and it runs on the calling thread.
                    if (profile != null && profile.getUnique_id() != null
                                    && profile.getGcm_id() != null) {
                        ProfileHandler.getInstance().deleteProfileMail(profile.getUnique_id());
                        ProfileHandler.getInstance().deleteAllMessages(profile.getGcm_id());
                    }
                    
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
                
                Intent nextScreen =
                                new Intent(FlirtApplication.getContext(), MessagesActivity.class);
                parent.startActivity(nextScreen);
            }

        }

    }

}
