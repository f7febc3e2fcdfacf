package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

    @Test
    public void listsTheStationsItsResourcesName() {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();

        assertEquals(launcher.getString(R.string.app_name), launcher.getSupportActionBar().getTitle());
        ListView list = launcher.findViewById(R.id.list);
        assertEquals(launcher.getResources().getStringArray(R.array.station_classes).length, list.getCount());
    }
}
