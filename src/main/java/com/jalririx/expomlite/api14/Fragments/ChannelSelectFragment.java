/*
 * Builds a preference screen with one checkbox per channel, titled with the label set picked by
 * the naming preference. onCreate inflates the preference XML and loads the label and key arrays.
 * It then finds each key's checkbox, titles it and attaches a click listener that commits the
 * box's checked state under that key. While the fragment is between onResume and onStop, any
 * shared preference change reloads every checkbox from the stored values.
 */
package com.jalririx.expomlite.api14.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalririx.expomapp.api14.R;

import java.util.ArrayList;

public class ChannelSelectFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public static String[] channelsExpom2CH;
	public static String[] channelsExpom3CH;
	public static String[] channelsExpom3Korea;
	public static String[] channelsExpom3Japan;
	public static String[] channelNamings;
	
	public static String[] selectedChannels;
	
	private String[] preferenceKeysExpom3;
	
	/**
	 * Checkboxes in the same order as preferenceKeysExpom3.
	 */
	private ArrayList<CheckBoxPreference> preferences = new ArrayList<CheckBoxPreference>();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must define a CheckBoxPreference for every key in preferenceKeysExpom3, or
		// findPreference returns null below and setting the listener throws.
		addPreferencesFromResource(R.xml.channel_selection_fragment);
		setHasOptionsMenu(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();
		
		channelsExpom2CH = getResources().getStringArray(R.array.bandname_ch_array_expom2);
		channelsExpom3CH = getResources().getStringArray(R.array.bandname_ch_array_expom3);
		channelsExpom3Korea = getResources().getStringArray(R.array.bandname_korea_array_expom3);
		channelsExpom3Japan = getResources().getStringArray(R.array.bandname_japan_array_expom3);
		
		channelNamings = getResources().getStringArray(R.array.channelnaming_selection);
		this.selectChannelNaming();
		
		preferenceKeysExpom3 = getResources().getStringArray(R.array.preferencekeys_array_expom3);
		
		for(int l = 0; l < preferenceKeysExpom3.length; l++) {
			final CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference(preferenceKeysExpom3[l]);
			final int j = l; //make j final temporary to use in the following anonymous class
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// By the time this listener runs the checkbox has already toggled, so
					// isChecked gives the new state. Returning false lets normal click handling go
					// on.
					editor.putBoolean(preferenceKeysExpom3[j], pref.isChecked());
					editor.commit();
					return false;
				}
			});
			// Needs at least as many labels in selectedChannels as there are keys.
			pref.setTitle(selectedChannels[l]);
			preferences.add(pref);
		}
	}

	@Override
	public void onResume() {
		prefs.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onStop() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	/**
	 * Same mapping as in ChannelPlotFragment: naming entries 0, 1 and 2 pick the CH, Korea and
	 * Japan labels, and any other value falls back to CH.
	 */
	public void selectChannelNaming() {
		if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[0])) {
			//selection 1
			selectedChannels = channelsExpom3CH;
		} else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[1])) {
			//selection 2
			selectedChannels = channelsExpom3Korea;
		} else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[2])) {
			//selection 3
			selectedChannels = channelsExpom3Japan;
		} else {
			//default selection
			selectedChannels = channelsExpom3CH;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//inflate menu
		inflater.inflate(R.menu.channelselect_view, menu);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Reloads each checkbox from storage, defaulting to checked, so a key that was never
		// stored shows as checked.
		for(int i = 0; i < preferenceKeysExpom3.length; i++) {
			Preference p = this.findPreference(preferenceKeysExpom3[i]);
			// Skips any key whose preference is missing or is not a checkbox.
			if(p instanceof CheckBoxPreference) {
				CheckBoxPreference checkboxpref = (CheckBoxPreference)p;
				checkboxpref.setChecked(prefs.getBoolean(preferenceKeysExpom3[i], true));
			}
        }
		
		Log.v("history", "channel selection preference changed");
	}
}
