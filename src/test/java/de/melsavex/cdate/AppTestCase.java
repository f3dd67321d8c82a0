package de.melsavex.cdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import backend.BackendServer;
import de.melsavex.cdate.business.ProfileHandler;
import de.melsavex.cdate.domain.Profile;
import de.melsavex.cdate.remote.BackendService;
import de.melsavex.cdate.remote.GCMRegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Each test gets its own backend stand-in and a new app database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0);
        System.setProperty("backend.url", backend.url());
        java.lang.reflect.Field handler = ProfileHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        handler.set(null, null);
        // The file provider keeps its folders per authority; each test has new ones.
        java.lang.reflect.Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper, its clock and so its layout frames, until the condition holds: tasks and
     * loaders run on real threads.
     */
    protected static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plays Android's part: runs the GCM registration service that the start screen starts. */
    protected static void registerGCM() {
        Robolectric.buildIntentService(GCMRegistrationService.class).create().handleIntent();
    }

    /** The own profile, stored locally and on the backend as StoreProfileTask does, and submitted. */
    protected static Profile ownProfile(String gender, String lat, String lon) throws Exception {
        registerGCM();
        Profile own = new Profile();
        own.setName("Max");
        own.setAge("30");
        own.setDescription("Hello");
        own.setGender(gender);
        own.setPosition_lat(lat);
        own.setPosition_long(lon);
        ProfileHandler.getInstance().storeProfileLocal(own);
        ProfileHandler.getInstance().storeProfileRemote(own);
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("profileSubmitted", true).commit();
        return own;
    }

    /** Another user's profile on the backend; its gcm id is "gcm-" and its unique id. */
    protected static Profile otherProfile(String id, String name, String gender, String lat, String lon, String photoKey)
            throws Exception {
        BackendService.getInstance().storeProfile("About " + name, "gcm-" + id, name, lat, lon, photoKey, id, gender,
                "25", "Sailing", "Cinema");
        return BackendService.getInstance().getProfilebyGCM("gcm-" + id);
    }

    /** A damaged database: the app's tables are made, then this one is gone. */
    protected static void dropTable(String table) throws Exception {
        ProfileHandler.getInstance().getProfileLocal();
        app().openOrCreateDatabase("flirt.db", Context.MODE_PRIVATE, null).execSQL("DROP TABLE " + table);
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    protected static CharSequence dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
    }
}
