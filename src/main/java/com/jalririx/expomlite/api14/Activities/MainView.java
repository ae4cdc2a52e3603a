/*
 * Shows a live bar-chart screen of per-channel field-strength readings that a bound background
 * service pushes in by broadcast. onResume starts and binds the service and registers three
 * receivers; when the binding completes, the service connection syncs the action bar icons and
 * calls setupView. setupView builds one row per channel, each a progress bar under a name label
 * and a value label, plus the drawables reused on every update. The live-view receiver then fills
 * those rows from each broadcast, either as V/m values checked against per-device thresholds or as
 * raw integers in debug mode.
 */
package com.jalririx.expomlite.api14.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.TopExceptionHandler;

import java.util.ArrayList;
import java.util.Locale;

public class MainView extends Activity {

	/**
	 * Filled by getScreenDimensions from the raw pixel metrics, without density scaling; setupView
	 * reads dpHeight to size each bar.
	 */
	private float dpWidth;
	private float dpHeight;
	private float density;
	
	/**
	 * Replaced on every live-view broadcast; entry i-1 holds the value for channel row i, because
	 * row 0 is the computed total.
	 */
	private double[] vmValues;
	private boolean serviceConnected = false;
	/**
	 * Raw counts from the latest broadcast, read the same way as vmValues in debug mode; setupView
	 * appends a zero per row.
	 */
	private ArrayList<Integer> integerValues = new ArrayList<Integer>();
	private IntentFilter liveviewFilter = new IntentFilter(BackgroundService.LIVEVIEW_BROADCAST);
	
	/**
	 * Lower thresholds per row, indexed like selectedChannels; entry 0 belongs to the total row,
	 * which the receiver never compares. A value at or below its minimum greys out that row's
	 * labels. The Expom3 table is used unless the service reports version 2.
	 */
	private final double[] rangeMinExpom3 = {0, 0.020, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.003, 0.003, 0.005, 0.003, 0.003, 0.003, 0.05},		
							   rangeMinExpom2 = {0, 0.005, 0.005, 0.005, 0.003, 0.005, 0.005, 0.005, 0.003, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.005, 0.003};			
	/**
	 * Upper thresholds per row: a value at or above its maximum switches the bar to the red
	 * drawable and sets the bar's max to the value itself, so the bar shows full. For example, 6.2
	 * V/m gives progress 62000 with max 62000.
	 */
	private final double[] rangeMaxExpom3 = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5},		
							   rangeMaxExpom2 =  {5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};		
	/**
	 * One drawable of each kind per row, rebuilt by setupView and fetched by row index in the
	 * receiver; each clip drawable wraps the shape at the same index.
	 */
	private ArrayList<ShapeDrawable> backgroundDrawables = new ArrayList<ShapeDrawable>();
	private ArrayList<ShapeDrawable> shapeDrawablesBlue = new ArrayList<ShapeDrawable>();
	private ArrayList<ClipDrawable> clipDrawablesBlue = new ArrayList<ClipDrawable>();
	private ArrayList<ShapeDrawable> shapeDrawablesRed = new ArrayList<ShapeDrawable>();
	private ArrayList<ClipDrawable> clipDrawablesRed = new ArrayList<ClipDrawable>();
	
	private int textSize = 14;
	
	private LinearLayout liveViewLayout;
	/**
	 * Sized for 17 rows, the same length as the range tables; the rows actually used follow the
	 * length of selectedChannels.
	 */
	private ProgressBar[] pBars = new ProgressBar[17];
	private Switch ctSwitch; 
	private View switchView;
	
	private SharedPreferences prefs;
	/**
	 * Starting max for each bar in setupView; the first update replaces it.
	 */
	private int integerDataMax = 36989;
	
	private TextView[] bandTViews = new TextView[17]; 
	private TextView[] valueTViews = new TextView[17];
	private ActionBar actionBar;
	
	private ProgressBar batteryProgressbar;
	private Menu optionsMenu;
	private Menu menu;
	private MenuItem batteryItem;
	private TextView wait;
	
	/**
	 * Loaded from resources in onCreate; selectedChannels points at one of these arrays, chosen by
	 * selectChannelNaming, and its entry 0 names the total row.
	 */
	public static String[] channelsExpom2CH;
	public static String[] channelsExpom3CH;
	public static String[] channelsExpom3Korea;
	public static String[] channelsExpom3Japan;
	
	public static String[] channelNamings;
	public static String[] selectedChannels;

	private IntentFilter btStatusFilter = new IntentFilter(BackgroundService.BTCONNECTION_BROADCAST);
	private IntentFilter batteryFilter = new IntentFilter(BackgroundService.BATTERY_BROADCAST);
	
	/**
	 * Set when the binding completes and cleared on disconnect; the receivers and menu handlers
	 * read it directly.
	 */
	private BackgroundService syncService;
	
	/**
	 * Service connection for binding with the syncservice.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder returned here is the service's local binder, so the service instance
			// comes back directly.
			syncService = ((BackgroundService.LocalBinder) service).getService();

			serviceConnected = true;
		    Log.v("devlog", "mainview service connected");
		    // The menu may not be built yet; both update methods check for that themselves.
		    setRefreshActionButtonState(syncService.bluetoothConnectionStatus);
		    updateBatteryStatus(syncService.batteryCapacity);

		    // Rows are built only once the service is known, because the channel set depends on
		    // the device version it reports.
		    setupView();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		    syncService = null;
		    serviceConnected = false;
		    Log.v("devlog", "mainview service disconnected");
		}
	};
	
	/**
	 * Receives broadcast from syncservice. Updates bluetooth status.
	 */
	private final BroadcastReceiver btStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 // Status is read from the service, not from the intent, so only while it is bound.
			 if(serviceConnected)
				 setRefreshActionButtonState(syncService.bluetoothConnectionStatus);	
		}
	};
	
	/**
	 * Receives broadcast from syncservice. Updates battery status.
	 */
	private final BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if(serviceConnected)
				 updateBatteryStatus(syncService.batteryCapacity);	
		}
	};
	
	/**
	 * Receives broadcast from syncservice. Updates progressbars with V/m values,
	 * or with raw integer values in debug mode.
	 */
	private final BroadcastReceiver liveviewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both arrays arrive on every broadcast, so the values shown always come from the
			// latest one.
			integerValues = intent.getIntegerArrayListExtra(BackgroundService.LIVEVIEW_BROADCAST_INTEGERS);
			vmValues = intent.getDoubleArrayExtra(BackgroundService.LIVEVIEW_BROADCAST_DOUBLES);

			if(serviceConnected){
				// Scaled mode runs when the debug preference is off and the service's cM status is
				// nonzero; otherwise the raw integers are shown.
				if(!prefs.getBoolean(getString(R.string.debugliveviewpreference), false) && syncService.cM.status != 0){
					double totalDouble = 0.0;
					// Starts at 1 because row 0 is the total, which is computed after the loop
					// from the squares summed here.
					for(int i=1; i<selectedChannels.length; i++){
						double currentVmValue = vmValues[i-1];
						// Bars use a resolution of 1/10000 V/m: 0.25 V/m gives progress 2500
						// against the normal max of 50000, which is 5 V/m full scale.
						double progressBarValue = currentVmValue*10000;
						totalDouble = totalDouble + (currentVmValue * currentVmValue);													
						// The text, in plain notation, is padded with zeros or cut to exactly five
						// characters: 0.5 becomes "0.500", 0.123456 becomes "0.123", 12.345 becomes
						// "12.34" and 0.0004 becomes "0.000".
						String textViewValueString = String.format(Locale.US, "%.10f", currentVmValue);
						while(textViewValueString.length() < 5){
							textViewValueString = textViewValueString + "0";
						}
						if(textViewValueString.length() > 5)
							textViewValueString = textViewValueString.substring(0, 5);
						
						// Version 2 devices are checked against the Expom2 tables and all others
						// against the Expom3 tables; the branch bodies are otherwise the same.
						if(syncService.expomVersion == 2){
							bandTViews[i].setText(selectedChannels[i] +": ");
							valueTViews[i].setText(textViewValueString + " V/m");
								
							if(currentVmValue >= rangeMaxExpom2[i]){
								bandTViews[i].setTextColor(getResources().getColor(R.color.black));
								valueTViews[i].setTextColor(getResources().getColor(R.color.black));
								
								pBars[i].setProgressDrawable(clipDrawablesRed.get(i));
								pBars[i].setMax((int) progressBarValue);
							}
							else if(currentVmValue <= rangeMinExpom2[i]){
								// At or below the minimum, the bar stays blue on the 5 V/m scale
								// but the labels turn light gray.
								bandTViews[i].setTextColor(getResources().getColor(R.color.lightgray));
								valueTViews[i].setTextColor(getResources().getColor(R.color.lightgray));
								
								pBars[i].setProgressDrawable(clipDrawablesBlue.get(i));
								pBars[i].setMax(5*10000);
							}
							else{
								bandTViews[i].setTextColor(getResources().getColor(R.color.black));
								valueTViews[i].setTextColor(getResources().getColor(R.color.black));
								
								pBars[i].setProgressDrawable(clipDrawablesBlue.get(i));
								pBars[i].setMax(5*10000);
							}
						}
						else{
							bandTViews[i].setText(selectedChannels[i] +": ");
							valueTViews[i].setText(textViewValueString + " V/m");
								
							if(currentVmValue >= rangeMaxExpom3[i]){
								bandTViews[i].setTextColor(getResources().getColor(R.color.black));
								valueTViews[i].setTextColor(getResources().getColor(R.color.black));
								
								pBars[i].setProgressDrawable(clipDrawablesRed.get(i));
								pBars[i].setMax((int) progressBarValue);
							}
							else if(currentVmValue <= rangeMinExpom3[i]){
								bandTViews[i].setTextColor(getResources().getColor(R.color.lightgray));
								valueTViews[i].setTextColor(getResources().getColor(R.color.lightgray));
								
								pBars[i].setProgressDrawable(clipDrawablesBlue.get(i));
								pBars[i].setMax(5*10000);
							}
							else{
								bandTViews[i].setTextColor(getResources().getColor(R.color.black));
								valueTViews[i].setTextColor(getResources().getColor(R.color.black));
								
								pBars[i].setProgressDrawable(clipDrawablesBlue.get(i));
								pBars[i].setMax(5*10000);
							}
						}
						// Drawables and progress are set on every update; refreshDrawableState
						// asks the bar to redraw with them.
						pBars[i].setBackgroundDrawable(backgroundDrawables.get(i));
						pBars[i].setProgress((int)progressBarValue);
						pBars[i].refreshDrawableState();
					}
					// The total is the root of the summed squares: 3 and 4 V/m give 5 V/m,
					// progress 50000, a full bar. This row is always blue with black text,
					// whatever the thresholds.
					totalDouble = Math.sqrt(totalDouble);
					int progressBarValue = (int)(totalDouble*10000);
					String textViewValueString = String.format(Locale.US, "%.10f", totalDouble);
					while(textViewValueString.length() < 5){
						textViewValueString = textViewValueString + "0";
					}
					if(textViewValueString.length() > 5)
						textViewValueString = textViewValueString.substring(0, 5);
					bandTViews[0].setText(selectedChannels[0] +": ");
					valueTViews[0].setText(textViewValueString + " V/m");
					
					bandTViews[0].setTextColor(getResources().getColor(R.color.black));
					valueTViews[0].setTextColor(getResources().getColor(R.color.black));
					
					pBars[0].setProgressDrawable(clipDrawablesBlue.get(0));
					pBars[0].setBackgroundDrawable(backgroundDrawables.get(0));
					pBars[0].setMax(5*10000);
					pBars[0].setProgress(progressBarValue);
					pBars[0].refreshDrawableState();
					actionBar.setTitle(getString(R.string.live_view_uppercase));
				}
				else{
					// In debug mode the naming is chosen again on every broadcast, so a changed
					// preference shows at once.
					long totalIntegerValue = 0;
					selectChannelNaming();
					for(int i=1; i<selectedChannels.length; i++){
						// This local max of 4096 applies to this branch only and leaves the field
						// alone.
						int integerDataMax = 4096;
						pBars[i].setMax(integerDataMax);
						bandTViews[i].setText(selectedChannels[i] + ": ");
						valueTViews[i].setText(String.valueOf(integerValues.get(i-1)));
						pBars[i].setProgress(integerValues.get(i-1));
						actionBar.setTitle(getString(R.string.live_view_debug_uppercase));
						int current = integerValues.get(i-1);
						// Squares are summed in a long, and after the loop the root gives the
						// total: 300 and 400 give 500.
						totalIntegerValue = totalIntegerValue + (integerValues.get(i-1) * current);
					}
					pBars[0].setMax(4096);
					totalIntegerValue = (long) Math.sqrt(totalIntegerValue);
					bandTViews[0].setText(selectedChannels[0] + ": ");
					valueTViews[0].setText(""+totalIntegerValue);
					pBars[0].setProgress((int)totalIntegerValue);
				}
			}

		}
	};
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before anything else, so it covers every thread of the process.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		
		channelsExpom2CH = getResources().getStringArray(R.array.bandname_ch_array_expom2);
		channelsExpom3CH = getResources().getStringArray(R.array.bandname_ch_array_expom3);
		channelsExpom3Korea = getResources().getStringArray(R.array.bandname_korea_array_expom3);
		channelsExpom3Japan = getResources().getStringArray(R.array.bandname_japan_array_expom3);
		channelNamings = getResources().getStringArray(R.array.channelnaming_selection);
		// CH naming is the default until the service binds and setupView chooses again.
		selectedChannels = channelsExpom3CH;
		setContentView(R.layout.main_view);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
		actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        
		actionBar.setTitle("LIVE VIEW");

		liveViewLayout = (LinearLayout) findViewById(R.id.liveview_layout);
	    // Must run before setupView, which sizes the bars from dpHeight.
	    getScreenDimensions();
	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until the service is bound only the settings open.
		if(!serviceConnected && item.getItemId() != R.id.mainviewmenu_settings)
			return super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.mainviewmenu_batterystatus:
			if(syncService.expomVersion == 2)
				Toast.makeText(MainView.this, "Expom-RF Battery Status: not available", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(MainView.this, "Expom-RF "+" Battery Status" + ": " + syncService.batteryCapacity + "%", Toast.LENGTH_LONG).show();
			break;
		case R.id.mainviewmenu_btsearch:
			// Status codes match setRefreshActionButtonState: 0 plain icon, 1 spinner, 2 green
			// icon. With status 0 the adapter is checked and the device list opens with request
			// code 1, handled in onActivityResult; status 2 asks to disconnect; status 1 does
			// nothing.
			if(syncService.bluetoothConnectionStatus == 0){
				syncService.checkBluetoothAvailability();
				if(syncService.bluetoothEnabled){
					Intent i = new Intent(this, DeviceListActivity.class);
					startActivityForResult(i, 1);
				}
			}
			if(syncService.bluetoothConnectionStatus == 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
				builder.setCancelable(true);
				builder.setTitle(getString(R.string.disconnectfromdevice));
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton(getString(R.string.positiveanswer), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncService.stopBluetooth();	
					}
				});
				builder.setNegativeButton(getString(R.string.negativeanswer), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		case R.id.mainviewmenu_settings:
			Intent settings = new Intent(MainView.this, Settings.class);
			MainView.this.startActivity(settings);
			break;
		case R.id.mainviewmenu_exit:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);		
			 alertDialogBuilder.setTitle(getString(R.string.attention));
			 alertDialogBuilder
					.setMessage(getString(R.string.closeapp))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.positiveanswer),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Stops the link and the service, then closes the screen;
									// onStop then unbinds and unregisters the receivers.
									syncService.stopBluetooth();
									syncService.stopSelf();
									MainView.this.finish();		
								}
							}).setNegativeButton(getString(R.string.negativeanswer),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}});
			AlertDialog alertDialog = alertDialogBuilder.create();	
			alertDialog.show();
			break;
		default:
			break;
		}
		// Every case falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that later status updates can find the menu items.
		optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_view, menu);
        batteryItem = optionsMenu.findItem(R.id.mainviewmenu_batterystatus);
        // The battery bar sits inside the item's action view, so taps go to the listener below
        // rather than to onOptionsItemSelected.
        batteryProgressbar = (ProgressBar) batteryItem.getActionView().findViewById(R.id.mainview_battery_verticalprogressbar);
        batteryItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(syncService.expomVersion == 2)
					Toast.makeText(MainView.this.getApplicationContext(), getString(R.string.expom_battery_status) + ": " + getString(R.string.not_available), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainView.this.getApplicationContext(), getString(R.string.expom_battery_status)+ ": " + syncService.batteryCapacity + "%", Toast.LENGTH_LONG).show();
			}});
		 // If the service bound before the menu existed, the icons are synced here instead.
		 if(serviceConnected){
			 setRefreshActionButtonState(syncService.bluetoothConnectionStatus);
			 updateBatteryStatus(syncService.batteryCapacity);
		 }

        return true;
    }
	 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
        // result of the device list activity
        case 1:
        if (resultCode == Activity.RESULT_OK) {
            // The address chosen in the device list is handed to the service, which makes the
            // connection.
            String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            syncService.connectToDevice(address);
        }
        break;
    }
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Starting the service before binding keeps it running after onStop unbinds; binding and
		// the receivers registered here are undone in onStop.
		Intent service = new Intent(this, BackgroundService.class);
		this.startService(service);
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		
		registerReceiver(btStatusReceiver, btStatusFilter);
		registerReceiver(batteryStatusReceiver, batteryFilter);
		registerReceiver(liveviewReceiver, liveviewFilter);

		// The title follows the debug preference until the next broadcast sets it.
		if(prefs.getBoolean(getString(R.string.debugliveviewpreference), false)){
			actionBar.setTitle("LIVE VIEW (Debug)");
		}
		else{
			actionBar.setTitle("LIVE VIEW");
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		unbindService(serviceConnection);
		unregisterReceiver(btStatusReceiver);
		unregisterReceiver(batteryStatusReceiver);
		unregisterReceiver(liveviewReceiver);
	}

	public void getScreenDimensions(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		// Density is stored, while height and width keep the pixel counts of the default display.
		density = getResources().getDisplayMetrics().density;
		dpHeight = outMetrics.heightPixels;
		dpWidth = outMetrics.widthPixels;
	}

	public void selectChannelNaming(){
		// Version 2 devices always use the Expom2 names; otherwise the stored preference is
		// compared with entries 0 to 2 of channelNamings, with a missing value counting as entry 0
		// and any unknown value falling back to the CH names.
		if(syncService.expomVersion == 2)
			selectedChannels = channelsExpom2CH;
		else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[0]))
			selectedChannels = channelsExpom3CH;
		else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[1]))
			selectedChannels = channelsExpom3Korea;
		else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[2]))
			selectedChannels = channelsExpom3Japan;
		else
			selectedChannels = channelsExpom3CH;
	}
	
	public void setupView(){	
		// Rebuilt from scratch on every service connection, so old rows and drawables are dropped
		// and the indices stay aligned with selectedChannels.
		if(liveViewLayout.getChildCount() > 0)
			liveViewLayout.removeAllViews();
		
		shapeDrawablesBlue.clear();
		clipDrawablesBlue.clear();
		shapeDrawablesRed.clear();
		clipDrawablesRed.clear();
		backgroundDrawables.clear();
		
		selectChannelNaming();
		// Each row is a relative layout with the bar centered underneath and a horizontal label
		// row drawn over it.
		for(int i=0; i<selectedChannels.length; i++){				
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(relativeParams);			
			layout.setPadding(5, 5, 5, 5);
			
			pBars[i] = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			pBars[i].setMax(integerDataMax);
			pBars[i].setProgress(0);
			
			pBars[i].setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar));
			
			// Bar height is one twenty-fifth of the screen's pixel height: 1920 gives 76 pixels.
			RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)dpHeight/25);
			relativeParams1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			pBars[i].setIndeterminate(false);
			pBars[i].setLayoutParams(relativeParams1);
			
			
			LinearLayout textViewLayout = new LinearLayout(this);
			LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			linearParams1.gravity = Gravity.CENTER_VERTICAL;
			textViewLayout.setLayoutParams(linearParams1);		
			textViewLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			bandTViews[i] = new TextView(this);
			bandTViews[i].setTextColor(Color.WHITE);  
			bandTViews[i].setTypeface(Typeface.DEFAULT_BOLD);
			bandTViews[i].setTextSize(textSize);
			bandTViews[i].setText(selectedChannels[i] + ":");
			// Zero width with weight 0.5, against the weight sum of 1 set below, splits the row
			// equally between name and value.
			LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
			linearParams2.gravity = Gravity.CENTER_VERTICAL;
			bandTViews[i].setLayoutParams(linearParams2);
			bandTViews[i].setPadding(5, 0, 0, 0);
			
			valueTViews[i] = new TextView(this);
			valueTViews[i].setTextColor(Color.WHITE);  
			valueTViews[i].setTypeface(Typeface.DEFAULT_BOLD);
			valueTViews[i].setTextSize(textSize);
			LinearLayout.LayoutParams linearParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
			linearParams3.gravity = Gravity.CENTER_VERTICAL;
			valueTViews[i].setLayoutParams(linearParams3);
			valueTViews[i].setPadding(5, 0, 0, 0);
			
			textViewLayout.setWeightSum(1);
			textViewLayout.addView(bandTViews[i]);
			textViewLayout.addView(valueTViews[i]);
			
			layout.addView(pBars[i]);
			layout.addView(textViewLayout);
			liveViewLayout.addView(layout);
			
			// Appends a zero per row, so the list has entries before the first broadcast replaces
			// it.
			integerValues.add(0);
						
			ShapeDrawable bDrawable = new ShapeDrawable(new RectShape());
			bDrawable.getPaint().setColor(getResources().getColor(R.color.lightgray2));
			backgroundDrawables.add(bDrawable);
			ShapeDrawable blue = new ShapeDrawable(new RectShape());
			blue.getPaint().setColor(getResources().getColor(R.color.lightblue));
			shapeDrawablesBlue.add(blue);
			// The clip drawable crops its shape from the left, so the bar's progress level shows
			// as the filled fraction.
			clipDrawablesBlue.add(new ClipDrawable(shapeDrawablesBlue.get(i), Gravity.LEFT, ClipDrawable.HORIZONTAL));

			ShapeDrawable red = new ShapeDrawable(new RectShape());
			red.getPaint().setColor( getResources().getColor(R.color.lightred));
			shapeDrawablesRed.add(red);
			clipDrawablesRed.add(new ClipDrawable(shapeDrawablesRed.get(i), Gravity.LEFT, ClipDrawable.HORIZONTAL));
			
		}
	}
	
    /**
     * Maps the service's connection status to the search item's look: 1 shows a progress spinner,
     * 0 the plain icon, 2 the green icon; any other value changes nothing.
     */
    public void setRefreshActionButtonState(final int refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.mainviewmenu_btsearch);
            if (refreshItem != null) {
                if (refreshing == 1) {
                    refreshItem.setActionView(R.layout.actionbar_progress_layout);
                }
                else if(refreshing == 0){
                    refreshItem.setActionView(null);
                    refreshItem.setIcon(getResources().getDrawable(R.drawable.actionbaricon_bt));
                }
                else if(refreshing == 2){
                    refreshItem.setActionView(null);
                    refreshItem.setIcon(getResources().getDrawable(R.drawable.actionbaricon_bt_green));
                }
            }
        }
    }
    
	/**
	 * A capacity of 0 or less hides the item. Above 25 the bar is green, 16 to 25 orange and 1 to
	 * 15 red, so 20 shows orange.
	 */
	public void updateBatteryStatus(int capacity){
		if(batteryItem != null){
			if(capacity > 0){
				batteryItem.setVisible(true);
				batteryProgressbar.setProgress(capacity);
				if(capacity > 25)
					batteryProgressbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.lightgreen),PorterDuff.Mode.SRC_IN);
				else if(capacity > 15)
					batteryProgressbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.lightorange),PorterDuff.Mode.SRC_IN);
				else
					batteryProgressbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.lightred),PorterDuff.Mode.SRC_IN);
			}
			else
				batteryItem.setVisible(false);
		}

	}
}
