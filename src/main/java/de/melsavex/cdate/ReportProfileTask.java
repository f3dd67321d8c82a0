/*
 * Reports the profile named by the first execute argument through BackendService on a background
 * thread, always returning 0.
 */
package de.melsavex.cdate;

import android.os.AsyncTask;

import de.melsavex.cdate.remote.BackendService;

public class ReportProfileTask extends AsyncTask<String, Integer, Long> {

    @Override
    protected Long doInBackground(String... message) {

        BackendService.getInstance().reportProfile(message[0]);

        return 0L;
    }


    @Override
    protected void onPostExecute(Long result) {

    }

}
