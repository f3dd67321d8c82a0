/*
 * Renders chat messages as list rows, each with a time stamp and either a text bubble or a
 * picture. Messages with no sender are placed on one side and colored one way, and the rest on the
 * other side, through margins and time gravity. Picture messages are looked up in the handler's
 * picture cache by their full text. Tapping a shown picture exports it to a cache file and opens
 * it in an external viewer.
 */
package de.melsavex.cdate.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.R;
import de.melsavex.cdate.business.ProfileHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MailListAdapter extends ArrayAdapter<Message> implements View.OnClickListener {
	private boolean isInsertedAutomatically;

	private float alpha = 0.75f;

	/**
	 * all fields are set by the constructor
	 */
	private Context ctx;

	private ArrayList<Message> list;

	private int viewResourceId;

	private Activity parent;

	public MailListAdapter(Context context, int resource, ArrayList<Message> objects, Activity par) {
		super(context, resource, objects);
		ctx = context;
		list = objects;
		viewResourceId = resource;
		parent = par;
	}

	/**
	 * this is the method that is called to display a row
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused, so visibility, margins and colors are set in both branches on
		// every call.
		View v = convertView;
		if (v == null) {

			LayoutInflater vi =
							(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(viewResourceId, null);

		}

		Message message = list.get(position);
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		// Hours and minutes are formatted in the device's default time zone, so a millisecond time
		// stamp becomes something like 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(tz);

		TextView content = (TextView) v.findViewById(R.id.textListRow);

		TextView time = (TextView) v.findViewById(R.id.textDate);

		time.setText(sdf.format(new Date(message.getTime())));
		time.setTextColor(Color.parseColor("#FFFFFF"));

		ImageView image = (ImageView) v.findViewById(R.id.imageListRow);

		String messageText = message.getText();
		// Text that starts with #PIC marks a picture message; the whole text, not just the part
		// after the prefix, is the key passed to the cache lookup.
		if (messageText.startsWith("#PIC")) {

			RelativeLayout.LayoutParams imageParams =
			(RelativeLayout.LayoutParams) image.getLayoutParams();

			image.setVisibility(View.VISIBLE);
			// A 150 px right margin for messages without a sender, and a 150 px left margin
			// otherwise, offsets the picture the same way as the text bubbles below.
			if (message.getFrom() == null) {
				imageParams.setMargins(0, 5, 150, 5);
			} else {
				imageParams.setMargins(150, 5, 0, 5);
			}
			content.setVisibility(View.GONE);

			// If the lookup throws, file stays the empty array and the row gets no decoded
			// picture.
			byte[] file = new byte[0];
			try {
				file = ProfileHandler.getInstance().checkPicCache(messageText);
			} catch (SQLException e) {
				Crashlytics.logException(e);
			}

			// A null result means nothing is cached for that key, and then no bitmap or click
			// listener is set on the image.
			if (file != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
				image.setImageBitmap(bitmap);
				image.setOnClickListener(this);
			}

		} else {
			image.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}

		content.setText(messageText);

		RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) content.getLayoutParams();
		if (message.getFrom() == null) {
			content.setBackgroundColor(Color.parseColor("#A6B8EA"));
			mlp.setMargins(0, 5, 150, 5);
			content.setAlpha(alpha);

		} else {
			content.setBackgroundColor(Color.parseColor("#C4DFC6"));
			mlp.setMargins(150, 5, 0, 5);
			content.setAlpha(alpha);
		}

		if (message.getFrom() == null) {
			time.setGravity(Gravity.RIGHT);
		} else {
			time.setGravity(Gravity.LEFT);
		}

		return v;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		if (list != null)
			return list.size();
		else
			return 0;
	}

	/**
	 * cuts the string
	 */
	private String sizeString(String input) {
		// Strings of up to 20 characters are kept; longer ones are cut to their first 19, so a
		// 25-character string becomes 19 characters.
		if (input != null) {
			if (input.length() > 20) {
				return input.substring(0, 19);
			}
		}
		return input;
	}

	@Override
	public void onClick(View v) {

		if (v instanceof ImageView) {
			// The shown picture is written as a JPEG at quality 100 to tempFoto.jpg in the app's
			// own cache folder. The file is overwritten on every click, then opened in an image
			// viewer through the app's file provider, which lets only that viewer read it.
			File file = new File(ctx.getCacheDir(), "tempFoto.jpg");

			try {
				OutputStream fOut = new FileOutputStream(file);
				// The stream is closed in finally, so it is released even when compression fails.
				try {
					// The drawing cache holds the view as it is currently drawn, so the saved file
					// is the displayed picture at its on-screen size, not the cached bytes.
					v.buildDrawingCache();
					Bitmap image = v.getDrawingCache();
					image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}

				Intent intent = new Intent();

				intent.setAction(Intent.ACTION_VIEW);

				// The authority string has to match the file provider declared for the app, or
				// getUriForFile throws.
				intent.setDataAndType(FileProvider.getUriForFile(ctx, "de.melsavex.cdate.files", file), "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				ctx.startActivity(intent);

			} catch (FileNotFoundException e) {
				Crashlytics.logException(e);
			} catch (IOException e) {
				Crashlytics.logException(e);
			}

		}
	}
}
