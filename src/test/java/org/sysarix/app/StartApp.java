package org.sysarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, the Android host here (README): resolves the manifest's launcher
 * entry, starts that activity on a device with a network and prints what its screen shows. Run by
 * `mvn test -Dtest=StartApp`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.online(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type,
                launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
        System.out.println("Started " + entry.activityInfo.name);
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Visible: web page " + shown(activity.swipeRefresh) + ", share button "
                + shown(activity.shareButton) + ", error screen " + shown(activity.errorView));
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
