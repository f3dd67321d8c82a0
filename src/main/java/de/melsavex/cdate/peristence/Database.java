/*
 * Opens the app's SQLite database through ORMLite and creates the profile, message and picture
 * tables when the database is first made. DAOs for the three entity classes are handed out from
 * here.
 */
package de.melsavex.cdate.peristence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.melsavex.cdate.domain.Message;
import de.melsavex.cdate.domain.Pic;
import de.melsavex.cdate.domain.Profile;

import java.sql.SQLException;

/**
 * The app's database with the profile, message and picture cache tables.
 */
public class Database extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "flirt.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * @param inMemory true keeps the database in memory only, false in the app's database file
     */
    public Database(Context context, boolean inMemory) {
        // A null name makes SQLiteOpenHelper open an in-memory database that is gone once it is
        // closed; otherwise the data lives in the flirt.db file.
        super(context, inMemory ? null : DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Pic.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so a table that cannot be made is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Each DAO is bound to this helper's connection source, so it works only while the helper is
     * open.
     */
    public Dao<Profile, Integer> getProfileDAO() throws SQLException {
        return getDao(Profile.class);
    }

    public Dao<Message, Integer> getMessageDAO() throws SQLException {
        return getDao(Message.class);
    }

    public Dao<Pic, Integer> getPicDAO() throws SQLException {
        return getDao(Pic.class);
    }
}
