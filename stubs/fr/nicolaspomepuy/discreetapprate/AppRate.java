// Small replacement of the rating prompt library: counts launches in preferences and, once the
// initial launch count is reached, shows a small bar with the text at the bottom of the activity.
// Tapping the text counts as a click (the prompt is then never shown again), the "X" as a
// dismissal, after which the retry policy sets the launches to wait.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRate {

    public interface OnShowListener {
        void onRateAppShowing(AppRate source, View dialogView);

        void onRateAppDismissed();

        void onRateAppClicked();
    }

    private static final String LAUNCHES = "launches";
    private static final String WAIT = "wait";
    private static final String CLICKED = "clicked";

    private final Activity activity;
    private final SharedPreferences prefs;
    private String text;
    private int initialLaunchCount;
    private OnShowListener listener;

    private AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("app_rate", Context.MODE_PRIVATE);
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    public AppRate text(String text) {
        this.text = text;
        return this;
    }

    public AppRate initialLaunchCount(int initialLaunchCount) {
        this.initialLaunchCount = initialLaunchCount;
        return this;
    }

    /** EXPONENTIAL, the only policy, is what a dismissal applies. */
    public AppRate retryPolicy(RetryPolicy retryPolicy) {
        // The argument is ignored in this stub, so every dismissal doubles the wait; the library
        // keeps the policy it is given and applies that one instead.
        return this;
    }

    public AppRate listener(OnShowListener listener) {
        this.listener = listener;
        return this;
    }

    public void checkAndShow() {
        if (prefs.getBoolean(CLICKED, false)) {
            return;
        }
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putInt(LAUNCHES, launches).commit();
        if (launches >= prefs.getInt(WAIT, initialLaunchCount)) {
            show();
        }
    }

    private void show() {
        final LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setPadding(24, 0, 0, 0);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("X");
        bar.addView(close);

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text in this stub only records the click and removes the bar, while
                // the library also opens the app's store page.
                prefs.edit().putBoolean(CLICKED, true).commit();
                ((ViewGroup) bar.getParent()).removeView(bar);
                if (listener != null) listener.onRateAppClicked();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int wait = prefs.getInt(LAUNCHES, 0) * 2;
                prefs.edit().putInt(LAUNCHES, 0).putInt(WAIT, wait).commit();
                ((ViewGroup) bar.getParent()).removeView(bar);
                if (listener != null) listener.onRateAppDismissed();
            }
        });

        activity.addContentView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (listener != null) listener.onRateAppShowing(this, bar);
    }
}
