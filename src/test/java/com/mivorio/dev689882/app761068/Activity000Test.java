package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsItsEntriesAndOpensTheOneTapped() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Preferences", list.getAdapter().getItem(classes.length - 1));

        list.performItemClick(null, classes.length - 1, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }
}
