package de.melsavex.cdate.business;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.domain.Message;
import de.melsavex.cdate.domain.Pic;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.error.NoGCMException;
import de.melsavex.cdate.peristence.Database;
import de.melsavex.cdate.remote.BackendService;
import de.melsavex.cdate.remote.GCMRegistrator;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * handler for profile specific functions (persistent storage, remote storage,
 * matching, sending chat-messages)
 * 
 */
public class ProfileHandler {

	private static ProfileHandler instance;
	private Database database;

	private ProfileHandler() {
		// The database is opened once with the application context and lives as long as this
		// singleton.
		this.database = new Database(FlirtApplication.getContext(), false);
	}

	public static ProfileHandler getInstance() {
		if (instance == null) {
			instance = new ProfileHandler();
		}
		return instance;
	}

	/**
	 * stores the profile in the local database
	 * 
	 * @param profile
	 * @throws SQLException
	 * @throws NoGCMException
	 */
	public void storeProfileLocal(Profile profile) throws SQLException, NoGCMException {
		// The unique_id is only overwritten when a user ID is available. Otherwise the profile
		// keeps its own value.
		String uniqeID = FlirtApplication.getUserID();
		if (uniqeID != null) {
			profile.setUnique_id(uniqeID);
		}
		// The registration ID is fetched again on every store, so the stored value follows the
		// current registration.
		profile.setGcm_id(GCMRegistrator.getInstance().getRegistrationId());
		database.getProfileDAO().createOrUpdate(profile);
	}

	/**
	 * stores profile in database for mail service
	 * 
	 * @param profile
	 * @throws SQLException
	 */
	public void storeProfileForMail(Profile profile) throws SQLException {
		// createOrUpdate matches rows by the Integer id, not by unique_id. Deleting by unique_id
		// first keeps one row per profile even when the new object has a different id.
		deleteProfileMail(profile.getUnique_id());
		database.getProfileDAO().createOrUpdate(profile);
	}

	/**
	 * stores the profile in a remote database
	 * 
	 * @param profile
	 * @throws SQLException
	 * @throws UnsupportedEncodingException
	 */
	public void storeProfileRemote(Profile profile) throws SQLException, UnsupportedEncodingException {
		BackendService.getInstance().storeProfile(profile.getDescription(), profile.getGcm_id(),
				profile.getName(), profile.getPosition_lat(), profile.getPosition_long(),
				profile.getPhoto_key(), profile.getUnique_id(), profile.getGender(),
				profile.getAge(), profile.getHobbies(), profile.getInterested());
	}

	/**
	 * returns the likes the user received from other profiles
	 * 
	 * @param profile
	 * @return likecount
	 */
	public Integer getLikes(Profile profile) {
		return BackendService.getInstance().getLikes(profile);
	}

	/**
	 * deletes the local profile
	 * 
	 * @throws SQLException
	 */
	public boolean deleteProfile() throws SQLException {
		Profile prof = getProfileLocal();
		// The remote delete runs first. The local row is removed regardless of its outcome, and
		// the return value reflects only the remote result.
		boolean deleted = BackendService.getInstance().deleteProfile(prof.getUnique_id());
		DeleteBuilder<Profile, Integer> deleteBuilder = this.database.getProfileDAO().deleteBuilder();
		Where<Profile, Integer> where = deleteBuilder.where();
		where.eq("unique_id", prof.getUnique_id());
		this.database.getProfileDAO().delete(deleteBuilder.prepare());
		return deleted;
	}

	/**
	 * deletes the passed profile for mail service
	 * 
	 * @param id
	 * @throws SQLException
	 */
	public void deleteProfileMail(String id) throws SQLException {
		DeleteBuilder<Profile, Integer> deleteBuilder = this.database.getProfileDAO().deleteBuilder();
		deleteBuilder.where().eq("unique_id", id);
		this.database.getProfileDAO().delete(deleteBuilder.prepare());
	}

	/**
	 * returns the local profile
	 * 
	 * @return profile
	 * @throws SQLException
	 */
	public Profile getProfileLocal() throws SQLException {
		// All rows are scanned, and the last one whose unique_id equals the user ID wins. Local
		// and mail profiles share one table.
		Profile tempProf = null;
		String uniqeID = FlirtApplication.getUserID();
		Profile prof;
		List<Profile> list = database.getProfileDAO().queryForAll();
		for (Iterator<Profile> iterator = list.iterator(); iterator.hasNext();) {
			prof = iterator.next();
			if (prof.getUnique_id().equals(uniqeID)) {
				tempProf = prof;
			}
		}
		// When no row matches, an unsaved profile holding only the user ID is returned, so callers
		// never receive null from here.
		if (tempProf == null) {
			Profile newProf = new Profile();
			newProf.setUnique_id(uniqeID);
			return newProf;
		} else {
			return tempProf;
		}
	}

	/**
	 * toggles the match between two profiles
	 * 
	 * @param id
	 * @param machtID
	 * @return
	 */
	public boolean toggleMatch(String id, String machtID) {
		return BackendService.getInstance().toggleMatch(id, machtID);
	}

	/**
	 * downloads pictures from the cache storage and
	 * BackendService.downloadFile
	 * 
	 * @param picKey
	 * @return picture as byte[]
	 */
	public byte[] downloadPicture(String picKey) {
		byte[] downloadedPic = null;
		try {
			// The cache is checked first. Bytes downloaded from the backend are cached under the
			// same key; a failed download is not. An SQLException at any step gives null.
			downloadedPic = checkPicCache(picKey);
			if (downloadedPic == null) {
				downloadedPic = BackendService.getInstance().downloadFile(picKey);
				if (downloadedPic != null) {
					storePicToChache(downloadedPic, picKey);
				}
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			downloadedPic = null;
		}
		return downloadedPic;
	}

	/**
	 * 
	 * get the profiles for matching with distance within
	 * 
	 * @param distance
	 * @return profile list
	 * @throws SQLException
	 */
	public ArrayList<Profile> getProfilesForMatching(int distance) throws SQLException {
		return BackendService.getInstance().getProfilesForMatching(this.getProfileLocal(), distance);
	}

	/**
	 * returns all stored profiles stored for mail service
	 * 
	 * @return profiles
	 * @throws SQLException
	 */
	public ArrayList<Profile> getMailProfiles() throws SQLException {
		List<Profile> list = database.getProfileDAO().queryForAll();
		Profile prof;
		String uniqeID = FlirtApplication.getUserID();

		ArrayList<Profile> returnList = new ArrayList<Profile>();
		for (Iterator<Profile> iterator = list.iterator(); iterator.hasNext();) {
			prof = iterator.next();
			// Every stored profile except the local user's own counts as a mail profile.
			if (!prof.getUnique_id().equals(uniqeID)) {
				returnList.add(prof);
			}
		}
		return returnList;
	}

	/**
	 * stores a profile for the mail service
	 * 
	 * @param gcm_id
	 * @throws SQLException
	 */
	public void storeMailProfile(String gcm_id) throws SQLException {

		QueryBuilder<Profile, Integer> queryBuilder = this.database.getProfileDAO().queryBuilder();
		queryBuilder.where().eq("gcm_id", gcm_id);

		PreparedQuery<Profile> query = queryBuilder.prepare();
		List<Profile> list = this.database.getProfileDAO().query(query);
		// The backend is queried only when no local row has this GCM ID, so repeated pushes from
		// the same sender are not fetched again.
		if (list == null || list.size() < 1) {
			Profile remoteProfile = BackendService.getInstance().getProfilebyGCM(gcm_id);
			if (remoteProfile != null) {
				this.database.getProfileDAO().createOrUpdate(remoteProfile);
			}
		}
	}

	/**
	 * gets matches of profile
	 * 
	 * @return list of matches
	 * @throws SQLException
	 */
	public ArrayList<Profile> getMatches() throws SQLException {
		return BackendService.getInstance().getMatches(this.getProfileLocal());
	}

	/**
	 * sends chatmessage, over Backendservice.sendMessage
	 * 
	 * @param gcm_id
	 * @param message
	 * @param fromName
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	public void sendMessage(String gcm_id, String message, String fromName) throws UnsupportedEncodingException,
			SQLException {
		// The remote send runs before anything is stored, so a failed send leaves no local record.
		// Outgoing messages set only "to", while incoming ones (storeMessage) set only "from".
		BackendService.getInstance().sendMessage(this.getProfileLocal().getGcm_id(), gcm_id, message, fromName);
		de.melsavex.cdate.domain.Message mes = new de.melsavex.cdate.domain.Message();
		mes.setText(message);
		mes.setTo(gcm_id);
		mes.setTime(System.currentTimeMillis());
		this.database.getMessageDAO().createOrUpdate(mes);
	}

	/**
	 * sends pictures, over Backendservice.sendMessage
	 * 
	 * @param gcm_id
	 * @param message
	 * @param fromName
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	public void sendMessagePic(String gcm_id, String message, String fromName, byte[] file)
			throws UnsupportedEncodingException, SQLException {
		// The message is the picture key. Without one, nothing is sent, cached or stored.
		if (message != null) {
			BackendService.getInstance().sendMessage(this.getProfileLocal().getGcm_id(), gcm_id, message, fromName);
			// The sent bytes are cached under the key, so the sender's own chat view needs no
			// download.
			storePicToChache(file, message);
			de.melsavex.cdate.domain.Message mes = new de.melsavex.cdate.domain.Message();
			mes.setText(message);
			mes.setTo(gcm_id);
			mes.setTime(System.currentTimeMillis());
			this.database.getMessageDAO().createOrUpdate(mes);
		}
	}

	/**
	 * stores messages from push in database
	 * 
	 * @param from
	 * @param message
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	public void storeMessage(String from, String message) throws UnsupportedEncodingException, SQLException {
		de.melsavex.cdate.domain.Message mes = new de.melsavex.cdate.domain.Message();
		mes.setFrom(from);
		mes.setText(message);
		mes.setTime(System.currentTimeMillis());
		this.database.getMessageDAO().createOrUpdate(mes);
	}

	/**
	 * gets the last stored messages form the local database and cleans up the
	 * cache to 100 messages
	 * 
	 * @param from_gcm_id
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Message> getMessageList(String from_gcm_id) throws SQLException {
		QueryBuilder<de.melsavex.cdate.domain.Message, Integer> queryBuilder = this.database.getMessageDAO().queryBuilder();
		// Matches messages in both directions with this ID, oldest first.
		queryBuilder.where().eq("from", from_gcm_id).or().eq("to", from_gcm_id);
		queryBuilder.orderBy("time", true);
		PreparedQuery<de.melsavex.cdate.domain.Message> query = queryBuilder.prepare();
		List<de.melsavex.cdate.domain.Message> list = this.database.getMessageDAO().query(query);

		if (list.size() > 100) {
			for (int i = 0; i < list.size() - 100; i++) {
				this.database.getMessageDAO().delete(list.get(i));
			}
		}
		ArrayList<de.melsavex.cdate.domain.Message> toReturn = new ArrayList<de.melsavex.cdate.domain.Message>();
		toReturn.addAll(list.subList(Math.max(0, list.size() - 100), list.size()));
		return toReturn;
	}

	/**
	 * deletes all Messages
	 * 
	 * @param from_gcm_id
	 * @throws SQLException
	 */
	public void deleteAllMessages(String from_gcm_id) throws SQLException {
		QueryBuilder<de.melsavex.cdate.domain.Message, Integer> queryBuilder = this.database.getMessageDAO().queryBuilder();
		// Deletes every message exchanged with this ID in either direction.
		queryBuilder.where().eq("from", from_gcm_id).or().eq("to", from_gcm_id);
		queryBuilder.orderBy("time", true);
		PreparedQuery<de.melsavex.cdate.domain.Message> query = queryBuilder.prepare();
		List<de.melsavex.cdate.domain.Message> list = this.database.getMessageDAO().query(query);
		if (list != null && list.size() > 0) {
			for (Iterator<de.melsavex.cdate.domain.Message> iterator = list.iterator(); iterator.hasNext();) {
				de.melsavex.cdate.domain.Message tempMessage = iterator.next();
				this.database.getMessageDAO().delete(tempMessage);
			}
		}
	}

	/**
	 * checks the picture cache of the local database
	 * 
	 * @param key
	 * @return picture as byte[]
	 * @throws SQLException
	 */
	public byte[] checkPicCache(String key) throws SQLException {
		QueryBuilder<Pic, Integer> queryBuilder = this.database.getPicDAO().queryBuilder();
		queryBuilder.where().eq("key", key);
		PreparedQuery<Pic> query = queryBuilder.prepare();
		List<Pic> list = this.database.getPicDAO().query(query);
		// Only exactly one row counts as a hit. Zero or several rows give null, which makes
		// downloadPicture fetch and store the picture again.
		if (list.size() == 1) {
			return list.get(0).getImage();
		} else {
			return null;
		}
	}

	/**
	 * stores pictures in the local cache
	 * 
	 * @param pic
	 * @param key
	 * @throws SQLException
	 */
	public void storePicToChache(byte[] pic, String key) throws SQLException {
		Pic picObj = new Pic();
		picObj.setImage(pic);
		picObj.setKey(key);
		this.database.getPicDAO().createOrUpdate(picObj);
	}

	/**
	 * limits the cache to 500 pictures
	 * 
	 * @throws SQLException
	 */
	public void checkCacheSize() throws SQLException {
		try {
			List<Pic> list = database.getPicDAO().queryForAll();
			// Above 500 pictures the whole cache is deleted, not only the rows over the limit.
			if (list.size() > 500) {
				for (Iterator<Pic> iterator = list.iterator(); iterator.hasNext();) {
					Pic temp = iterator.next();
					database.getPicDAO().delete(temp);
				}
			}
		} catch (SQLException e) {
			// A delete builder with no where clause removes every picture, so any SQL error
			// empties the cache.
			DeleteBuilder<Pic, Integer> deleteBuilder = this.database.getPicDAO().deleteBuilder();
			this.database.getPicDAO().delete(deleteBuilder.prepare());
		}
	}
}
