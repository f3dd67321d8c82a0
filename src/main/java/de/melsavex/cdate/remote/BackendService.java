/*
 * Talks to the backend over HTTP. Each public call turns its arguments into name/value query
 * parameters and sends them through executeRequest. The raw answer bytes are then decoded as text,
 * as a JSON object or as a JSON array of profiles. One shared instance comes from getInstance and
 * holds no fields. The base URL is read from the "backend.url" system property on every request,
 * so it can change between calls. Network errors, non-200 answers and unparsable JSON all give
 * null from the decoding helpers, and the boolean calls turn that into false.
 */
package de.melsavex.cdate.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.melsavex.cdate.domain.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Client of the backend server: profiles, likes, matches, pictures and chat messages. Every call
 * runs on the calling thread. A failed request answers null or false.
 */
public class BackendService {

    /**
     * Made on the first getInstance call and reused afterwards; it has no fields, so every caller
     * gets the same behaviour.
     */
    private static BackendService instance = null;

    private BackendService() {

    }

    public static BackendService getInstance() {
        if (instance == null) {
            instance = new BackendService();
        }
        return instance;
    }

    public void storeProfile(String description, String gcm_id, String name, String position_lat,
                             String position_long, String photo_key, String unique_id, String gender, String age,
                             String hobbies, String interested) throws UnsupportedEncodingException {
        // Null values are left out of the query, so a profile without a photo sends no photo_key
        // parameter. The answer is ignored.
        executeRequest("profile/store", null, null, "description", description, "gcm_id", gcm_id, "name", name,
                "position_lat", position_lat, "position_long", position_long, "photo_key", photo_key,
                "unique_id", unique_id, "gender", gender, "age", age, "hobbies", hobbies, "interested", interested);
    }

    public Integer getLikes(Profile profile) {
        JSONObject answer = object(executeRequest("likes", null, null, "unique_id", profile.getUnique_id()));
        // A missing "likes" field reads as 0 through optInt, while a failed request or a non-JSON
        // answer gives null.
        return answer == null ? null : answer.optInt("likes");
    }

    public boolean deleteProfile(String unique_id) {
        // Any 200 answer counts as success, even an empty body, because an empty byte array is not
        // null.
        return executeRequest("profile/delete", null, null, "unique_id", unique_id) != null;
    }

    /**
     * Same success rule as deleteProfile: any 200 answer gives true.
     */
    public boolean toggleMatch(String id, String matchID) {
        return executeRequest("match/toggle", null, null, "unique_id", id, "match_id", matchID) != null;
    }

    public void reportProfile(String unique_id) {
        executeRequest("profile/report", null, null, "unique_id", unique_id);
    }

    /**
     * Returns the raw body bytes unchanged, or null on any failure; decoding the picture is left
     * to the caller.
     */
    public byte[] downloadFile(String key) {
        return executeRequest("file", null, null, "key", key);
    }

    /**
     * Uploads a chat picture.
     *
     * @return its key, which starts with "#PIC"
     */
    public String uploadFileChat(byte[] file) {
        // Passes no handler, so no progress messages are sent.
        return uploadFile(file, null);
    }

    /**
     * Uploads a picture and reports the bytes sent so far to the handler, if any, under "bytes".
     *
     * @return the picture's key, or null
     */
    public String uploadFile(byte[] file, Handler progress) {
        // The body is posted and the answer is read as UTF-8 text, which is the key. For example,
        // a 10000-byte picture reports 4096, 8192 and then 10000 to the handler.
        return text(executeRequest("file/upload", file, progress));
    }

    public ArrayList<Profile> getProfilesForMatching(Profile profile, int distance) {
        // The limit is sent as decimal text, so 50 becomes distance=50. A null result means the
        // request failed, while an empty list means the backend found no profiles.
        return profiles(executeRequest("profiles", null, null, "unique_id", profile.getUnique_id(), "distance", "" + distance));
    }

    public ArrayList<Profile> getMatches(Profile profile) {
        return profiles(executeRequest("matches", null, null, "unique_id", profile.getUnique_id()));
    }

    public Profile getProfilebyGCM(String gcm_id) {
        JSONObject answer = object(executeRequest("profile/gcm", null, null, "gcm_id", gcm_id));
        // Null when the request fails or the answer is not a JSON object.
        return answer == null ? null : toProfile(answer);
    }

    public void sendMessage(String fromGcm, String toGcm, String message, String fromName)
            throws UnsupportedEncodingException {
        // The gcm ids of both sides go in from and to, and name carries the sender's display name.
        executeRequest("message/send", null, null, "from", fromGcm, "to", toGcm, "message", message, "name", fromName);
    }

    private static String text(byte[] answer) {
        // Always decoded as UTF-8, regardless of any charset header in the response.
        return answer == null ? null : new String(answer, StandardCharsets.UTF_8);
    }

    private static JSONObject object(byte[] answer) {
        try {
            // Null bytes and text that does not parse as a JSON object both give null, so callers
            // need only one null check.
            return answer == null ? null : new JSONObject(text(answer));
        } catch (JSONException e) {
            return null;
        }
    }

    private static ArrayList<Profile> profiles(byte[] answer) {
        if (answer == null) {
            return null;
        }
        try {
            // The whole answer must be one JSON array. If any element is not an object,
            // getJSONObject throws and the whole list is dropped instead of being returned in
            // part.
            JSONArray array = new JSONArray(text(answer));
            ArrayList<Profile> profiles = new ArrayList<Profile>();
            for (int i = 0; i < array.length(); i++) {
                profiles.add(toProfile(array.getJSONObject(i)));
            }
            return profiles;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Profile toProfile(JSONObject json) {
        Profile profile = new Profile();
        // A null fallback keeps absent keys null instead of empty strings, so later requests built
        // from this profile leave those parameters out.
        profile.setUnique_id(json.optString("unique_id", null));
        profile.setGcm_id(json.optString("gcm_id", null));
        profile.setName(json.optString("name", null));
        profile.setDescription(json.optString("description", null));
        profile.setAge(json.optString("age", null));
        profile.setGender(json.optString("gender", null));
        profile.setHobbies(json.optString("hobbies", null));
        profile.setInterested(json.optString("interested", null));
        profile.setPosition_lat(json.optString("position_lat", null));
        profile.setPosition_long(json.optString("position_long", null));
        profile.setPhoto_key(json.optString("photo_key", null));
        // has() tells a missing distance apart from 0; optInt alone would turn a missing value
        // into 0.
        profile.setDistance(json.has("distance") ? json.optInt("distance") : null);
        profile.setMatch(json.optInt("match"));
        return profile;
    }

    /**
     * Sends one request: the parameters, name and value in turn, UTF-8 URL-encoded, those without
     * a value left out; the body, if any, is posted. The server's base URL is the system property
     * "backend.url".
     *
     * @return the answer, or null unless HTTP 200
     */
    private byte[] executeRequest(String path, byte[] body, Handler progress, String... params) {
        try {
            StringBuilder theUrl = new StringBuilder(System.getProperty("backend.url", "http://backend.example/") + path);
            // Walks the params as name, value pairs. The i + 1 bound skips a trailing name that
            // has no value. Example: unique_id with value a b becomes ?unique_id=a+b.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    // The first kept parameter gets '?' and later ones get '&'. The check looks at
                    // the builder rather than the index because a skipped null first value would
                    // otherwise start the query with '&'.
                    theUrl.append(theUrl.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection con = (HttpURLConnection) new URL(theUrl.toString()).openConnection();
            try {
                if (body != null) {
                    con.setDoOutput(true);
                    // Fixed-length mode streams the body instead of buffering it whole, so each
                    // progress count follows a write to the connection.
                    con.setFixedLengthStreamingMode(body.length);
                    OutputStream out = con.getOutputStream();
                    // Writes in 4096-byte chunks and reports the running total after each one; an
                    // empty body writes nothing and sends no progress.
                    for (int sent = 0; sent < body.length; ) {
                        int chunk = Math.min(4096, body.length - sent);
                        out.write(body, sent, chunk);
                        sent += chunk;
                        if (progress != null) {
                            // A new Message is made for each chunk, because a Message that has
                            // been sent cannot be reused.
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putInt("bytes", sent);
                            msg.setData(data);
                            progress.sendMessage(msg);
                        }
                    }
                    out.close();
                }
                // When no body was posted, this call is what sends the request. Any status other
                // than 200, including other 2xx codes, gives null.
                if (con.getResponseCode() != 200) {
                    return null;
                }
                InputStream in = con.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until the end of the stream and collects the whole answer in memory.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, read);
                }
                in.close();
                return answer.toByteArray();
            } finally {
                // Runs on every path, including the early null return for a non-200 status and a
                // thrown IOException.
                con.disconnect();
            }
        } catch (IOException e) {
            // Malformed URLs, encoding failures, connection failures and read errors all end here,
            // so no network exception reaches the caller.
            return null;
        }
    }
}
