/*
 * Sends a picture as a chat message in the background. The bitmap set through setFile is encoded
 * as JPEG, decoded again at reduced size and re-encoded. The result is uploaded for a key, then
 * sent under that key with the local profile's name to the id passed as the first execute
 * argument. onPostExecute reports the outcome to the handler set through setHanler.
 */
package de.melsavex.cdate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.remote.BackendService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class UploadFileTask extends AsyncTask<String, Integer, Boolean> {

	private Context ctx;
	private Bitmap file;
	private Handler handler;

	@Override
	protected Boolean doInBackground(String... data) {
		// An unset bitmap sends nothing and returns false, as a failed send does.
		if (file == null)
			return false;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		file.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] fileArray = stream.toByteArray();

		// Decoding from bytes lets inSampleSize shrink the picture. Only power-of-two reductions
		// apply, so the result can stay larger than 200x200.
		Bitmap temp = decodeSampledBitmapFromResource(fileArray, 200, 200);
		ByteArrayOutputStream streamNext = new ByteArrayOutputStream();
		temp.compress(Bitmap.CompressFormat.JPEG, 100, streamNext);
		byte[] finalFile = streamNext.toByteArray();
		// The key becomes the message text. sendMessagePic also caches finalFile under it and
		// sends nothing when it is null.
		String picKey = BackendService.getInstance().uploadFileChat(finalFile);
		try {
			// Throws if execute was called without an argument.
			ProfileHandler.getInstance().sendMessagePic(data[0], picKey,
					ProfileHandler.getInstance().getProfileLocal().getName(),finalFile);
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
			return false;
		} catch (SQLException e) {
			Crashlytics.logException(e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Message msg = new Message();
		// The handler must be set before execute. what is 0 after a send and 1 when nothing was
		// sent or it failed.
		msg.what = result ? 0 : 1;
		this.handler.sendMessage(msg);
	}

	public static Bitmap decodeSampledBitmapFromResource(byte[] res,
			int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into outWidth and outHeight, so no pixels are
		// allocated before the factor is chosen.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(res, 0, res.length, options);

		options.inSampleSize = UploadFileTask.calculateInSampleSize(options,
				reqWidth, reqHeight);

		// This must be reset, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(res, 0, res.length, options);
	}

	/**
	 * For 1600x1200 against 200x200, the halves are 800x600. The factor goes 1→2→4 and stops
	 * because 600/4=150 is not above 200, giving a 400x300 decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public Context getCtx() {
		return ctx;
	}

	public Bitmap getFile() {
		return file;
	}

	public void setFile(Bitmap file) {
		this.file = file;
	}

	public Handler getHanler() {
		return this.handler;
	}

	public void setHanler(Handler hanler) {
		this.handler = hanler;
	}
}
