/*
 * The settings screen: channel naming, the debug live view switch and the way to the history list.
 */
package com.jalririx.expomlite.api14.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalririx.expomapp.api14.R;

public class Settings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
