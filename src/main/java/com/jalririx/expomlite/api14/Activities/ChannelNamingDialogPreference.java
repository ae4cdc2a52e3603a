/*
 * Provides a settings dialog where the user picks one channel naming scheme from a spinner filled
 * with the channelnaming_selection string array. Each time the dialog is bound, it preselects the
 * entry that matches the value saved under the channelnamingpreferencekey key, falling back to the
 * first array entry. On Save it writes the selected entry's text back under that same key. The
 * stored value is the display string itself, so a saved value must match an array entry exactly
 * for preselection to work.
 */
package com.jalririx.expomlite.api14.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalririx.expomapp.api14.R;

public class ChannelNamingDialogPreference extends DialogPreference {
	private Context context;
	private Spinner spinner;
	/**
	 * Loaded once at construction and used only to map the saved string back to a spinner index.
	 */
	private String[] channelNamings;
	private SharedPreferences prefs;
	/**
	 * Created once in the constructor and reused for every save.
	 */
	private SharedPreferences.Editor editor;

	public ChannelNamingDialogPreference(Context con, AttributeSet attrs) {
		super(con, attrs);
		this.context = con;
		
		setDialogLayoutResource(R.layout.channelnamingdialogpreference);
		
		channelNamings = context.getResources().getStringArray(R.array.channelnaming_selection);
		
		setPositiveButtonText("Save");
		setNegativeButtonText("Cancel");
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = this.prefs.edit();
	}
	
	@Override
	protected void onBindDialogView(View view) {
		this.spinner = (Spinner) view.findViewById(R.id.channelnamingdialogpreference_spinner);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<String> channelNamingAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_dropdown_item, this.context.getResources().getStringArray(R.array.channelnaming_selection));
		// Apply the adapter to the spinner
		spinner.setAdapter(channelNamingAdapter);

		// get saved setting from preferences and set spinner accordingly.
		String saved = prefs.getString(this.context.getString(R.string.channelnamingpreferencekey), channelNamings[0]);
		// Linear search for the saved string; if nothing matches, the spinner stays on its default
		// first position.
		for(int i = 0; i < channelNamings.length; i++) {
			if(saved.equals(channelNamings[i])) {
				spinner.setSelection(i, true);
				break;
			}
		}
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Cancel or dismiss leaves the stored value untouched.
		if(positiveResult) {
			// retrieve selected item and store it in shared preferences
			editor.putString(this.context.getString(R.string.channelnamingpreferencekey), spinner.getSelectedItem().toString());
			editor.commit();
		}
	}
	
	public void show() {
		showDialog(getExtras());
	}
}
