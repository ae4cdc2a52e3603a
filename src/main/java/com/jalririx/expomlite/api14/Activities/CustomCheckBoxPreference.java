/*
 * Shows a checkbox preference whose title is tinted with the plot color tied to its key. Each time
 * the row view is bound, it looks up its key in preferencekeys_array_expom3 and applies the color
 * string at the same index of plot_colors. The two arrays must therefore stay aligned by position.
 */
package com.jalririx.expomlite.api14.Activities;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalririx.expomapp.api14.R;

public class CustomCheckBoxPreference extends CheckBoxPreference {
	private Context ctx;
	
	public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}
	
	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	public CustomCheckBoxPreference(Context context) {
		super(context);
		ctx = context;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		String[] preferenceKeysExpom3 = ctx.getResources().getStringArray(R.array.preferencekeys_array_expom3);
		String[] preferenceColors = ctx.getResources().getStringArray(R.array.plot_colors);
		TextView title = (TextView)view.findViewById(android.R.id.title);
		
		// color the title with the plot color belonging to this preference key
		for(int i = 0; i < preferenceKeysExpom3.length; i++) {
			// A key that is absent from the array leaves the title at its default color.
			if(this.getKey().equals(preferenceKeysExpom3[i])) {
				title.setTextColor(Color.parseColor(preferenceColors[i]));
			}
		}
		
	}
}
