/*
 * Shows one history table: the plot of its channels (ChannelPlotFragment) and the channel
 * checkboxes (ChannelSelectFragment), one action bar tab each, in the pager container. The
 * fragments read the table from the public field data, filled before they are created.
 */
package com.jalririx.expomlite.api14.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.DatabaseAdapter;
import com.jalririx.expomlite.api14.Background.HistoryData;
import com.jalririx.expomlite.api14.Fragments.ChannelPlotFragment;
import com.jalririx.expomlite.api14.Fragments.ChannelSelectFragment;

public class HistoryChannelDetailView extends Activity implements ActionBar.TabListener {

	public HistoryData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tableName = getIntent().getStringExtra(BackgroundService.INTENT_EXTRA_TABLE_NAME);
		data = new HistoryData(new DatabaseAdapter(this).getHistoryDataEntries(tableName), tableName);
		setContentView(R.layout.historyview);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(tableName);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section1).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section2).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// a fresh fragment each time, so the plot follows the stored channel selection
		if (tab.getPosition() == 0)
			ft.replace(R.id.pager, new ChannelPlotFragment());
		else
			ft.replace(R.id.pager, new ChannelSelectFragment());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.channelselection_de_select_all:
			// selects every channel, or deselects all when all are selected already
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String[] keys = getResources().getStringArray(R.array.preferencekeys_array_expom3);
			boolean allSelected = true;
			for (String key : keys) {
				allSelected = allSelected && prefs.getBoolean(key, true);
			}
			SharedPreferences.Editor editor = prefs.edit();
			for (String key : keys) {
				editor.putBoolean(key, !allSelected);
			}
			editor.commit();
			break;
		case android.R.id.home:
			// The Up button behaves like Back.
			super.onBackPressed();
			break;
		}
		return true;
	}
}
