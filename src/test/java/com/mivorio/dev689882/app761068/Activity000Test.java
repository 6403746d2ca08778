/*
 * Robolectric tests of the Activity000 list screen. The first checks that the list mirrors the
 * activity_000_classes array and that tapping the last row starts PodcastPreferences. The second
 * checks that the store-link rows open a view intent whose scheme depends on which schemes some
 * installed activity handles. installViewer fakes such an activity in the shadow package manager.
 * Because checkActivities(true) makes starts that nothing resolves fail, each scheme has to be
 * registered before the tap that needs it.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsItsEntriesAndOpensTheOneTapped() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        // The list is taken as the first child of the content frame, so the screen's root view
        // must be that ListView.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        // The adapter's item for the last row is the label Preferences, so row items are display
        // text and not necessarily the class names in the array.
        assertEquals("Preferences", list.getAdapter().getItem(classes.length - 1));

        // A null view still reaches the item click listener, which gets the position as its index.
        list.performItemClick(null, classes.length - 1, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The DEFAULT category is needed because an implicit startActivity intent matches only filters
     * that carry it.
     */
    private static void installViewer(PackageManager packageManager, String scheme) {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        ShadowPackageManager pm = shadowOf(packageManager);
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeLinksOpenInTheStoreAppOrElseInTheBrowser() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // With activity checks on, starting an intent that no activity resolves throws, so each
        // tap must land on a registered scheme.
        shadowOf(home.getApplication()).checkActivities(true);
        // Only http is viewable at first, so the first store row is expected to fall back to a web
        // address.
        installViewer(home.getPackageManager(), "http");

        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes));
        // Rows are looked up by the class name's index in the array, so the test still holds if
        // the array is reordered.
        list.performItemClick(null, classes.indexOf(Market234561.class.getName()), 0);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev689882.app761068",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Once the market scheme resolves, the second row's link is expected to keep that scheme.
        installViewer(home.getPackageManager(), "market");
        list.performItemClick(null, classes.indexOf(Market234562.class.getName()), 0);
        assertEquals("market://developer?id=Mivorio", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
