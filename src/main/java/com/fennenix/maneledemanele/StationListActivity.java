/*
 * Builds the launcher list in onCreate and handles taps itself. The position of the tapped row is
 * used as an index into the class-name array kept from onCreate, and an explicit intent for that
 * class name is then started.
 */
package com.fennenix.maneledemanele;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The first screen: lists the stations named in R.array.station_classes by their titles
 * (R.array.station_titles, in the same order) and opens the one picked.
 */
public class StationListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	/**
	 * Fully qualified activity class names, read once in onCreate. Row positions index this array,
	 * so it must hold at least as many entries as there are titles.
	 */
	private String[] stationClasses;

	@Override
	protected void setContentView() {
		setContentView(R.layout.station_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		stationClasses = getResources().getStringArray(R.array.station_classes);
		final String[] titles = getResources().getStringArray(R.array.station_titles);
		final ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, stationClasses[position]));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "StationList";
	}
}
