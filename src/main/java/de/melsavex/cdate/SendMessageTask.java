/*
 * Sends a chat message through ProfileHandler on a background thread and reports the outcome to a
 * caller-supplied Handler on the UI thread. setHandler must be called before execute, because
 * onPostExecute posts to handler without a null check.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;

import de.melsavex.cdate.business.ProfileHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class SendMessageTask extends AsyncTask<String, Integer, Long> {

    private Handler handler;


    @Override
    protected Long doInBackground(String... message) {
        try {
            // Needs at least two execute arguments. The local profile's name is sent as the sender
            // name.
            ProfileHandler.getInstance().sendMessage(message[0],message[1],ProfileHandler.getInstance().getProfileLocal().getName());

            // Runs only after a successful send, because an exception skips it.
            ProfileHandler.getInstance().checkCacheSize();

        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            return 1L;
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return 1L;
        }

        return 0L;
    }


    @Override
    protected void onPostExecute(Long result) {

        Message msg = new Message();
        // what is 0 after a send and 1 after a failed one.
        msg.what = result.intValue();
        handler.sendMessage(msg);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
