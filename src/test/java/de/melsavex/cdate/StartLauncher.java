/*
 * Opens the start screen, runs each started GCMRegistrationService intent by hand and skips other
 * services, then waits two seconds so background work can finish. It then prints the backend URL
 * and every visible, non-empty text, and draws the decor view at 480 by 800 into a PNG.
 */
package de.melsavex.cdate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsavex.cdate.remote.GCMRegistrationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README's start command; not part of the test run, it asserts
 * nothing): the backend stand-in runs, the launcher screen opens, Android's part is played for the
 * services the app starts, and the screen's texts and a screenshot (target/startscreen.png) come out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher extends AppTestCase {

    @Test
    public void start() throws Exception {
        StartscreenActivity start = Robolectric.setupActivity(StartscreenActivity.class);
        // Drains the queue of started services, since Robolectric only records them; registration
        // runs synchronously through handleIntent.
        for (Intent service; (service = shadowOf(start).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(GCMRegistrationService.class.getName())) {
                Robolectric.buildIntentService(GCMRegistrationService.class, service).create().handleIntent();
            }
        }
        // waitFor polls until the deadline passes, which gives asynchronous work about two
        // seconds.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);

        System.out.println("Backend stand-in at " + backend.url());
        print(start.getWindow().getDecorView());

        View screen = start.getWindow().getDecorView();
        // The decor view must be measured and laid out at the bitmap's size before draw; an
        // unmeasured view has zero size and draws nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/startscreen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/startscreen.png");
    }

    /**
     * Walks the view tree depth first; a view that is not visible hides its whole subtree from the
     * output.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
