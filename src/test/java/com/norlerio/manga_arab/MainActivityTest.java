/*
 * Robolectric tests of what MainActivity.onCreate sets in MangaHelper and of its device checks,
 * each driven through a Robolectric shadow: connectivity, running services and screen size
 * qualifiers.
 */
package com.norlerio.manga_arab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import com.norlerio.manga_arab.common.MangaHelper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startSetsActivityDatabaseAndStorage() {
        assertEquals(activity, MangaHelper.currentActivity);
        assertNotNull(MangaHelper.getDatabase());
        // With nothing saved before, storagePath is the first external files folder, and
        // getStorageInfo keeps the path at index 1.
        assertEquals(activity.getExternalFilesDir(null).getPath(), MangaHelper.storagePath);
        assertEquals(MangaHelper.storagePath, MangaHelper.getStorageInfo(activity)[1]);
    }

    @Test
    public void isNetworkAvailableFollowsActiveNetwork() {
        // Robolectric starts with an active network; clearing it is expected to make the check
        // fail.
        assertTrue(MangaHelper.isNetworkAvailable(activity));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MangaHelper.isNetworkAvailable(activity));
    }

    @Test
    public void isServiceRunningLooksAtRunningServices() {
        // The shadow's service list replaces the real one; a service of exactly Service is listed,
        // and IntentService, a subclass, is expected not to match.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, Service.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        assertTrue(MangaHelper.isServiceRunning(Service.class));
        assertFalse(MangaHelper.isServiceRunning(IntentService.class));
    }

    @Test
    public void isTabletFollowsScreenSize() {
        assertFalse(MangaHelper.isTablet(activity));

        // The new qualifier is read through the application context, not the activity built before
        // the change.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(MangaHelper.isTablet(RuntimeEnvironment.getApplication()));
    }
}
