package com.garnodex.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The host's part of starting the app (README: the start command): starts the process as AppTest
 * does, resolves the manifest's launcher intent, starts that activity as a launcher would, lets its
 * main thread run for a few seconds and prints what the screen then shows.
 */
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + name + " on screen:");
        print(activity.findViewById(android.R.id.content), activity);
    }

    /** Prints each visible view that has an id, with its text or, for a WebView, its URL. */
    private static void print(View v, Activity activity) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() != View.NO_ID && v.getId() != android.R.id.content) {
            String line = activity.getResources().getResourceEntryName(v.getId()) + " ("
                    + v.getClass().getSimpleName() + ")";
            if (v instanceof TextView) line += ": \"" + ((TextView) v).getText() + "\"";
            if (v instanceof WebView) line += ": " + shadowOf((WebView) v).getLastLoadedUrl();
            System.out.println("  " + line);
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), activity);
        }
    }
}
