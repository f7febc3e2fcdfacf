package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

    @Test
    public void opensTheStationPickedByItsTitle() {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.station_classes);
        int last = classes.length - 1;
        String name = classes[last].substring(classes[last].lastIndexOf('.') + 1);

        View row = list.getAdapter().getView(last, null, list);
        assertEquals(launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName())),
                ((TextView) row).getText().toString());
        list.performItemClick(row, last, last);
        assertEquals(classes[last], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
