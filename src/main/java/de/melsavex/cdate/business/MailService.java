package de.melsavex.cdate.business;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MailService {

	private static final String base_url = System.getProperty("backend.url", "http://backend.example/") + "mail/";
	private static final String VERSION = "YOUR_VERSION_KEY";
	private static final String APP = "FLIRT";
	private static MailService instance = null;

	private MailService() {

	}

	public static MailService getInstance() {
		if (instance == null) {
			instance = new MailService();
		}
		return instance;
	}

	public boolean send(String text) throws UnsupportedEncodingException {
		// Only the text is URL-encoded as UTF-8. Version and app are appended as they are. The
		// caller gets false when the message did not arrive.
		String theURL = base_url + "qualityMessage?version=" + MailService.VERSION + "&app=" + MailService.APP + "&message=" + URLEncoder.encode(text, "UTF-8");
		return executeRequest(theURL);
	}

	/**
	 * Returns true only for HTTP 200. Any IOException gives false. The request runs on the calling
	 * thread, so Android forbids calling this from the main thread.
	 */
	private boolean executeRequest(String theUrl) {
		URL url;
		HttpURLConnection con;
		boolean success = false;
		try {
			// Open a new URL and get the connection
			url = new URL(theUrl);
			con = (HttpURLConnection) url.openConnection();
			if (con.getResponseCode() == 200) {
				con.disconnect();
				success = true;
			} else {
				con.disconnect();
			}
		} catch (IOException e) {

		}
		return success;
	}
}
