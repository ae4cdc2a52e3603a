/*
 * An Android service that owns the Bluetooth link to a measuring device, decodes the integer
 * frames it sends into calibrated values, and stores and broadcasts them. A client binds through
 * LocalBinder and calls connectToDevice. The BluetoothService then reports back through mHandler.
 * The handler picks the device generation from the device name and builds a CalibMatrices. For
 * each data frame it fills integerData, gpsData, overdrive and btDate, turns integerData into
 * vmData, writes a row to the "data" table and sends live view and battery broadcasts. History
 * frames are calibrated record by record into a new timestamped table. Within one message these
 * shared fields are written and then read in that order.
 */
package com.jalririx.expomlite.api14.Background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.MainView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BackgroundService extends Service {

	// Database
	public static final String DB_DATA_TABLENAME = "data";
	/**
	 * Each of the 25 columns pairs by index with an entry in DB_DATA_TYPES, so both arrays must
	 * change together. The 16 "real" band columns take the 16 values of vmData, and the seven
	 * columns after "overdrive" match the seven entries of gpsData.
	 */
	public static final String[] DB_DATA_COLUMNS = new String[] { "date",
			"FM", "DVBT", "LTE800DL", "LTE800UL", "GSM900UL", "GSM900DL",
			"GSM1800UL", "GSM1800DL", "DECT", "UMTSUL", "UMTSDL", "ISM24",
			"LTE2600UL", "LTE2600DL", "WIMAX", "ISM58", "overdrive",
			"gpsfixtype", "lat", "long", "alt", "hdop", "numbofsat", "gpsspeed" };

	public static final String[] DB_DATA_TYPES = new String[] { "text", "real",
			"real", "real", "real", "real", "real", "real", "real", "real",
			"real", "real", "real", "real", "real", "real", "real", "text",
			"text", "text", "text", "text", "text", "text", "text" };

	public static final String DB_HISTORY_TABLENAME = "history";

	/**
	 * Sixteen band columns only, with no date or GPS. Each history row is one list returned by
	 * performCalibrationHistory, in this same band order.
	 */
	public static final String[] DB_HISTORY_COLUMNS = new String[] { "FM",
			"DVBT", "LTE800DL", "LTE800UL", "GSM900UL", "GSM900DL",
			"GSM1800UL", "GSM1800DL", "DECT", "UMTSUL", "UMTSDL", "ISM24",
			"LTE2600UL", "LTE2600DL", "WIMAX", "ISM58" };

	public static final String[] DB_HISTORY_TYPES = new String[] { "real",
			"real", "real", "real", "real", "real", "real", "real", "real",
			"real", "real", "real", "real", "real", "real", "real" };

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * These values are matched against msg.what in mHandler. MESSAGE_WRITE is accepted there and
	 * does nothing.
	 */
	public static final int MESSAGE_READ_DATA = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_READ_CALIB = 6;
	public static final int MESSAGE_READ_HISTORY = 7;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle key whose string mHandler shows as a short toast.
	 */
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;

	// Broadcasts
	public final static String HISTORY_BROADCAST = "history_broadcast";
	/**
	 * Unlike the action names around them, these two are extra keys inside a HISTORY_BROADCAST
	 * intent.
	 */
	public final static String HISTORY_PROGRESS_BROADCAST = "history_progress_broadcast";
	public final static String HISTORY_LENGTH_BROADCAST = "history_length_broadcast";
	public final static String BTCONNECTION_BROADCAST = "btconnection_broadcast";
	public final static String LIVEVIEW_BROADCAST = "liveview_broadcast";
	/**
	 * Extra keys in a LIVEVIEW_BROADCAST intent: the raw integer list and the calibrated double
	 * array.
	 */
	public final static String LIVEVIEW_BROADCAST_INTEGERS = "liveview_integers_broadcast";
	public final static String LIVEVIEW_BROADCAST_DOUBLES = "liveview_doubles_broadcast";
	public final static String BATTERY_BROADCAST = "battery_broadcast";
	public final static String INTENT_EXTRA_TABLE_NAME = "intentextra_tablename";

	// Expom Version
	public int expomVersion = 3;
	
	// Notification manager
	private NotificationManager mNotifyMgr;

	// bluetooth
	private BluetoothAdapter mBluetoothAdapter = null;

	// bluetooth services
	private BluetoothService mBluetoothService = null;

	// Name of connected bluetoothdevice
	private String connectedDeviceName;
	/**
	 * Parsed from the last word of the device name. It selects expomVersion and appears in the
	 * calibration status messages.
	 */
	private int connectedDeviceID;

	// shared preferences
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	// bluetooth connection status
	public int bluetoothConnectionStatus = 0; // 0: no connection, 1: pending
												// connection, 2: connected
	public boolean bluetoothEnabled = false;

	// current data values
	public short batteryVoltage;
	/**
	 * Timestamp of the current sample. Expom 2 frames keep the phone's current time, while Expom 3
	 * frames overwrite the date and time fields with the device's clock.
	 */
	private Calendar btDate;

	// Notifications
	public static final int SERVICE_NOTIFICATION = 27;
	/**
	 * Reusing one id makes each later notify call replace the earlier notification instead of
	 * adding another.
	 */
	public static final int BATTERY_NOTIFICATION = 29;

	/**
	 * Bound clients get this same binder and, through getService, a direct reference to this
	 * instance and its public fields.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Sixteen raw band values. Each one is built from two buffer entries, low byte first.
	 */
	private ArrayList<Integer> integerData = new ArrayList<Integer>(); // raw
																		// integer
																		// values
																		// from
																		// bluetooth
																		// device
	private ArrayList<Double> vmData = new ArrayList<Double>(); // calibrated
																// values e.g.
																// microvolt
																// resp volt
	private ArrayList<String> gpsData = new ArrayList<String>(); // a set of
																	// gps data

	public short batteryCapacity = 0;
	/**
	 * Stored as text: empty for Expom 2, the decimal form of one buffer value for Expom 3.
	 */
	private String overdrive = "";

	/**
	 * Created in onCreate, which runs before any handler message can arrive, so it is set before
	 * storeDataToDatabase is first called.
	 */
	private DatabaseAdapter dbAdapter;

	// Calib Matrix value
	public CalibMatrices cM;

	/**
	 * Set back to true on every STATE_CONNECTED, so the calibration status toast appears once per
	 * connection, on the first data frame.
	 */
	private boolean firstData = true;

	// battery notification sound
	private Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	// making sure battery warning is only send once
	private boolean batteryAlertAlreadySent = false;

	// Simple date format for saving data to database and naming it
	public static final SimpleDateFormat dateFormatText = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm:ss");

	/**
	 * Minute resolution: two history downloads started within the same minute produce the same
	 * "history_" table name.
	 */
	public static final SimpleDateFormat dateFormatDatabase = new SimpleDateFormat(
			"ddMMyyyy_HHmm");

	// calib default values expom 3
	private double[] calibDefaultVMValuesArray = {
			5, 2.8117, 1.5811, 8.8914E-1, 5.0E-1, 2.8117E-1, 1.5811E-1,
			8.8914E-2, 5.0E-2, 2.8117E-2, 1.5811E-2, 8.8914E-3, 5.0E-3,
			2.8117E-3, 1.5811E-3, 0 };

	/**
	 * Rebuilt from the array by analyzeCalibExpom3. The same list object is then used as the volt
	 * line of all 16 bands.
	 */
	private ArrayList<Double> calibDefaultVMValuesList = new ArrayList<Double>();

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("backgroundservice", "service bind");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Tapping the notification brings MainView forward. CLEAR_TOP with SINGLE_TOP reuses a
		// running instance rather than stacking a new one.
		Intent inte = new Intent(this, MainView.class);
		inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, inte, 0);

		Notification notice = new Notification(R.drawable.app_icon_notification,
				"ExpomLite service is running", System.currentTimeMillis());
		notice.setLatestEventInfo(this, "Running service",
				"Stop it inside the app", pendIntent);
		// FLAG_NO_CLEAR stops the user from dismissing the ongoing notification while the service
		// runs in the foreground.
		notice.flags |= Notification.FLAG_NO_CLEAR;

		// Foreground status ties the notification to the service and lowers the chance that the
		// system kills it while it is collecting data.
		startForeground(SERVICE_NOTIFICATION, notice);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		// The data table is created here once per service start, ahead of any Bluetooth traffic.
		Log.v("backgroundservice", "service start");

		// system services
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// database adapter
		dbAdapter = new DatabaseAdapter(BackgroundService.this);
		// table of the received samples
		dbAdapter.createTable(DB_DATA_TABLENAME, Arrays.asList(DB_DATA_COLUMNS),
				Arrays.asList(DB_DATA_TYPES));
	}

	@Override
	public void onDestroy() {
		// Only logs. Bluetooth is shut down separately through stopBluetooth.
		Log.v("backgroundservice", "service done");
	}

	// /////////////////////////////
	// Expom Lite Services
	// /////////////////////////////

	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	/** Bluetooth STUFF **/
	public void checkBluetoothAvailability() {
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// A null adapter means the device has no Bluetooth, and bluetoothEnabled stays false.
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			// Opens the system prompt to turn Bluetooth on. NEW_TASK is needed because the start
			// comes from a service context, not an activity. bluetoothEnabled is not set on this
			// path, even if the user accepts.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(enableIntent);
		} else {
			bluetoothEnabled = true;
		}
	}

	/**
	 * Sends a message.
	 * 
	 * @param mes
	 *            The bytes to send.
	 */
	public void sendMessage(byte[] mes) {
		// Requires a prior connectToDevice call, since mBluetoothService is null until then.
		mBluetoothService.write(mes);
	}

	/**
	 * Establish connection with other device
	 * 
	 * @param address
	 *            The address of the bluetooth device.
	 */
	public void connectToDevice(String address) {
		// Get the BLuetoothDevice object

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A new BluetoothService is made on each connect and wired to mHandler, so all of its
		// callbacks run on this service's handler.
		mBluetoothService = new BluetoothService(this, mHandler);

		// getRemoteDevice throws IllegalArgumentException when the address is not a valid
		// Bluetooth address.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothService.connect(device, false);
	}

	/**
	 * Stop communication
	 */
	public void stopBluetooth() {
		// The check avoids a call when no connection was ever started.
		if (mBluetoothService != null) {
			mBluetoothService.stop();
			Log.v("backgroundservice", "bluetoothservice destroyed");
		}

	}

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					// Resetting firstData here makes the next data frame show the calibration
					// status toast again.
					bluetoothConnectionStatus = 2;
					firstData = true;

					break;
				case BluetoothService.STATE_CONNECTING:
					bluetoothConnectionStatus = 1;
					break;
				case BluetoothService.STATE_NONE:
					bluetoothConnectionStatus = 0;
					// Battery capacity is cleared on disconnect, so readers of batteryCapacity see
					// 0 until new data arrives.
					batteryCapacity = 0;
					break;
				}
				// Both broadcasts carry only an action. The new values stay in the public fields
				// bluetoothConnectionStatus and batteryCapacity.
				btConnectionStatusBroadcast();
				batteryStatusBroadcast();

				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ_HISTORY:
				int[] readBufHistory = (int[]) msg.obj;
				// analyze the history data and store them into the database
				if (expomVersion == 3) {
					Log.v("history", "history received");
					// Only Expom 3 history is decoded. The clone gives the decoder its own copy of
					// the array handed over in the message.
					analyzeHistoryExpom3(readBufHistory.clone());
				}

				break;

			case MESSAGE_READ_CALIB:

				int[] readBufCalib = (int[]) msg.obj;
				// analyze the calib data and get the calibration matrix
				if (expomVersion == 3) {
					// Decoding fills cM, so the MESSAGE_DEVICE_NAME that creates cM must have come
					// first.
					analyzeCalibExpom3(readBufCalib.clone());
				}
				break;
			case MESSAGE_READ_DATA:
				// cM is read right after decoding, so a data frame needs a prior
				// MESSAGE_DEVICE_NAME as well.
				int[] readBufData = (int[]) msg.obj;

				// analyze the data
				if (expomVersion == 2) {
					analyzeDataExpom2(readBufData.clone());
				} else if (expomVersion == 3) {
					analyzeDataExpom3(readBufData.clone());
				}

				String message = "";

				// calibrate integerdata
				switch (cM.status) {
				// Status 0 and 1 both fall back to raw counts. The two differ only in the message
				// text, which also depends on where calibration was expected from.
				case 0:
					if (cM.bluetoothCalib == false) {
						message = "Calibration File not found in sdcard path!\n"
								+ "Using uncalibrated data. "
								+ "Make sure to name the file '"
								+ getApplicationContext().getString(
										R.string.calibration_file_expom2)
								+ " resp. "
								+ getApplicationContext().getString(
										R.string.calibration_file_expom3) + "'.";
					} else {
						message = "Unable to get calibration data from device "
								+ connectedDeviceID
								+ " !\nUsing uncalibrated data.";
					}

					// Uncalibrated fallback: each count is copied unchanged as a double, for
					// example 1234 becomes 1234.0, so vmData still has one value per band.
					vmData.clear();
					for (int i = 0; i < integerData.size(); i++) {
						vmData.add((double) integerData.get(i));
					}
					break;
				case 1:
					if (cM.bluetoothCalib == false) {
						message = "Calibration Data for device "
								+ connectedDeviceID
								+ " is incomplete!\nUsing uncalibrated data...";
					} else {
						message = "Unable to get calibration data from device "
								+ connectedDeviceID
								+ " !\nUsing uncalibrated data.";
					}

					vmData.clear();
					for (int i = 0; i < integerData.size(); i++) {
						vmData.add((double) integerData.get(i));
					}
					break;
				case 2:
					if (cM.bluetoothCalib == false) {
						message = "Using calibration data from calibration file.";

					} else {
						message = "Using calibration data from device.";
					}
					// Only status 2 interpolates counts into calibrated values through cM.
					performCalibration();

					break;
				}

				if (firstData == true) {
					makeToast(message);
					firstData = false;
				}

				// liveview broadcast of the calibrated data
				liveViewBroadcast(integerData, vmData);

				// The row holds vmData whichever branch above filled it, so calibrated and raw
				// rows share the same columns.
				storeDataToDatabase();

				batteryStatusBroadcast();

				// check for battery low notification
				if (batteryCapacity <= 10) {
					// send battery low notifiaction
					batteryAlertNotification();
				} else {
					batteryAlertAlreadySent = false;
				}

				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + connectedDeviceName
								+ "\n Fetching Calibration Data...",
						Toast.LENGTH_LONG).show();

				// The device ID is the last space-separated word of the device name, and IDs below
				// 30 are treated as Expom 2. A name whose last word is not an integer gives ID 0.
				String[] splitter = connectedDeviceName.split(" ");
				try {
					// Example: a name ending in " 31" gives ID 31 and version 3, and one ending in
					// " 12" gives ID 12 and version 2.
					connectedDeviceID = Integer
							.parseInt(splitter[splitter.length - 1]);
				} catch (NumberFormatException e) {
					connectedDeviceID = 0;
				}
				
				if ( connectedDeviceID < 30 ) {
					expomVersion = 2;
				} else {
					expomVersion = 3;
				}
				
				// A new CalibMatrices replaces any earlier one on every device name message. A
				// later calibration message then updates it.
				cM = new CalibMatrices(getApplicationContext(),
						connectedDeviceID, expomVersion);

				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/** end of bluetooth stuff **/

	// analyze the raw Data recieved from the bluetooth device
	public void analyzeDataExpom2(int[] buffer) {
		// Expom 2 layout: three skipped values, then 16 low/high pairs, so at least 35 values are
		// read. Java evaluates operands left to right, so the first pos++ is the low byte. For
		// example, 52 and 18 give 52 + 18 * 256 = 4660.
		int pos = 0;

		integerData.clear();
		// skip mid rssi (three values, not used)
		pos += 3;

		// next frequencies: add them up to generate integer frequency values
		// from buffer
		for (int i = 0; i < 16; i++) {
			integerData.add(buffer[pos++] + buffer[pos++] * 256);
		}

		// Expom 2 sends no overdrive, date or GPS, so these are filled with empty values or the
		// phone's clock.
		overdrive = "";
		btDate = Calendar.getInstance();
		String temp = "";
		// Seven empty GPS entries keep the same shape as Expom 3 data.
		gpsData.clear();
		gpsData.add(temp);
		gpsData.add(temp);
		gpsData.add(temp);
		gpsData.add(temp);
		gpsData.add(temp);
		gpsData.add(temp);
		gpsData.add(temp);

		// Fixed battery values for Expom 2: capacity 100 keeps the low battery alert off.
		batteryVoltage = 0;
		batteryCapacity = 100;
	}

	// analyze the raw Data recieved from the bluetooth device
	public void analyzeDataExpom3(int[] buffer) {
		// Expom 3 layout, 82 values in order: 32 band bytes, 1 overdrive, 6 BCD date and time
		// bytes, 1 fix type, 38 GPS characters (10+11+5+5+2+5), then 2+2 battery bytes.
		int pos = 0;
		int tmpInt;

		this.integerData.clear();
		this.gpsData.clear();
		btDate = Calendar.getInstance();

		// add up to generate integer frequency values from buffer
		for (int i = 0; i < 16; i++) {
			this.integerData.add(buffer[pos++] + buffer[pos++] * 256);
		}

		overdrive = "" + buffer[pos++];

		// date (BCD encoded)
		// day
		tmpInt = buffer[pos++];
		// BCD decoding: for a byte of 0x27 (39), (39 & 240) >> 4 = 2, times 10 is 20, and 39 & 15
		// = 7, giving 27.
		tmpInt = (((tmpInt & 240) >> 4) * 10) + (tmpInt & 15);
		btDate.set(Calendar.DAY_OF_MONTH, tmpInt);
		// month
		tmpInt = buffer[pos++];
		tmpInt = (((tmpInt & 240) >> 4) * 10) + (tmpInt & 15);
		// The device sends months 1 to 12, while Calendar uses 0 to 11.
		btDate.set(Calendar.MONTH, tmpInt - 1);// Calendar months are 0-11
		// year
		tmpInt = buffer[pos++];
		tmpInt = (((tmpInt & 240) >> 4) * 10) + (tmpInt & 15);
		// The device sends a two-digit year, which is taken as 2000 plus that value.
		btDate.set(Calendar.YEAR, 2000 + tmpInt);

		// time
		// hour
		tmpInt = buffer[pos++];
		tmpInt = (((tmpInt & 240) >> 4) * 10) + (tmpInt & 15);
		btDate.set(Calendar.HOUR_OF_DAY, tmpInt);
		// minute
		tmpInt = buffer[pos++];
		tmpInt = (((tmpInt & 240) >> 4) * 10) + (tmpInt & 15);
		btDate.set(Calendar.MINUTE, tmpInt);
		// seconds
		tmpInt = buffer[pos++];
		// The seconds byte uses mask 112 instead of 240, so the top bit is ignored. For example,
		// 0xD9 and 0x59 both decode to 59.
		tmpInt = (((tmpInt & 112) >> 4) * 10) + (tmpInt & 15);
		btDate.set(Calendar.SECOND, tmpInt);

		// gps data
		String temp = "";

		// The fix type is stored as a decimal string. Each later GPS field is built from
		// fixed-width characters, one buffer value per character, giving seven entries in total.
		gpsData.add(String.valueOf(buffer[pos++]));

		for (int i = 0; i < 10; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);
		temp = "";

		for (int i = 0; i < 11; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);
		temp = "";

		for (int i = 0; i < 5; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);
		temp = "";

		for (int i = 0; i < 5; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);
		temp = "";

		for (int i = 0; i < 2; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);
		temp = "";

		for (int i = 0; i < 5; i++) {
			temp = temp + (char) buffer[pos++];
		}
		gpsData.add(temp);

		// Little-endian pairs cast to short, so a combined value above 32767 wraps to a negative
		// number.
		batteryVoltage = (short) (buffer[pos++] + buffer[pos++] * 256);
		batteryCapacity = (short) (buffer[pos++] + buffer[pos++] * 256);

	}

	// analyze calib
	public void analyzeCalibExpom3(int[] buffer) {
		try {
			Log.v("devlog", "starting expom 3 calib reading");
			// Clearing first keeps the list at exactly 16 defaults when calibration is received
			// more than once.
			this.calibDefaultVMValuesList.clear();
			for (int h = 0; h < calibDefaultVMValuesArray.length; h++) {
				this.calibDefaultVMValuesList.add(calibDefaultVMValuesArray[h]);
			}

			// Per band, index 0 holds the shared default volt line and index 1 holds 16 counts
			// from the device. The buffer must hold 16 * 16 * 2 = 512 values.
			ArrayList<ArrayList<ArrayList<Double>>> calibData = new ArrayList<ArrayList<ArrayList<Double>>>();

			int pos = 0;

			// get data
			for (int i = 0; i < 16; i++) {
				calibData.add(new ArrayList<ArrayList<Double>>());

				// vector of vm values as default for each frequency band
				calibData.get(i).add(calibDefaultVMValuesList);

				// counts from expom for each sweep range
				ArrayList<Double> numbers = new ArrayList<Double>();

				for (int x = 0; x < 16; x++) {
					numbers.add((double) (buffer[pos++] + buffer[pos++] * 256));
					// *2^8 is like <<8 on bits
				}

				calibData.get(i).add(numbers);
			}

			// Success marks status 2 and device calibration, so later data frames take the
			// calibrated branch.
			this.cM.setCalibMatrixExpom3(calibData);
			this.cM.status = 2;
			this.cM.bluetoothCalib = true;

			Log.v("devlog", "expom 3 calib reading finished");
		} catch (Exception e) {
			// A buffer that is too short throws before setCalibMatrixExpom3 runs. cM.status then
			// stays unchanged and only bluetoothCalib is cleared.
			this.cM.bluetoothCalib = false;
		}

	}

	public void analyzeHistoryExpom3(int[] buffer) {
		Log.v("history", "history length: " + buffer.length);

		int pos = 0;
		int bufferLength = buffer.length;

		ArrayList<ArrayList<Double>> totalList = new ArrayList<ArrayList<Double>>();
		ArrayList<Integer> ints = new ArrayList<Integer>();

		Calendar date = Calendar.getInstance();
		// Each download gets its own table, named "history_" plus ddMMyyyy_HHmm.
		String tableName = "history_" + dateFormatDatabase.format(date.getTime());

		dbAdapter.createTable(tableName, Arrays.asList(DB_HISTORY_COLUMNS),
				Arrays.asList(DB_HISTORY_TYPES));

		// Each record is 36 values: 4 skipped, then 16 low/high pairs. A buffer length that is not
		// a multiple of 36 makes the last record read past the end and throw.
		while (pos < bufferLength) {

			// Reusing ints works because performCalibrationHistory writes its results to a new
			// list and does not keep ints.
			ints.clear();

			pos += 4; // skip the four leading values of each record
			for (int i = 0; i < 16; i++) {
				int value = buffer[pos++] + buffer[pos++] * 256;
				ints.add(value);
			}

			totalList.add(performCalibrationHistory(ints));
		}

		// All rows are written in one call after the loop. historyBroadcast(-1, -1) then signals
		// completion rather than progress.
		dbAdapter.createHistoryEntryList(tableName, totalList);

		historyBroadcast(-1, -1);
		Log.v("history", "history saved to database");
	}

	/**
	 * Same bracketing search as performCalibration, but it returns a new list instead of writing
	 * vmData. It starts at index 0 and stops at the first count the value exceeds or equals, which
	 * brackets the value when counts fall as the index rises. Example: counts 900, 700 with volts
	 * 5, 2.8117 and a value of 800 give interpol(800, 900, 700, 5, 2.8117) = 3.906.
	 */
	public ArrayList<Double> performCalibrationHistory(ArrayList<Integer> ints) {

		ArrayList<Double> vm = new ArrayList<Double>();

		for (int i = 0; i < ints.size(); i++) {
			int intValue = ints.get(i);

			ArrayList<Double> vmCalib = this.cM.getLine(i, 0);
			ArrayList<Double> intCalib = this.cM.getLine(i, 1);

			for (int x = 0; x < intCalib.size(); x++) {

				if (intValue > intCalib.get(x)) {
					int upperIndex, lowerIndex;
					// A value above the first count lies above the whole line, so the first
					// segment (0 to 1) is extended upward.
					if (x != 0) {
						upperIndex = x - 1;
						lowerIndex = x;

						vm.add(interpol(intValue,
								intCalib.get(upperIndex).doubleValue(),
								intCalib.get(lowerIndex).doubleValue(),
								vmCalib.get(upperIndex).doubleValue(),
								vmCalib.get(lowerIndex).doubleValue()));

						break;
					} else {
						upperIndex = x;
						lowerIndex = x + 1;

						vm.add(interpol(intValue,
								intCalib.get(upperIndex).doubleValue(),
								intCalib.get(lowerIndex).doubleValue(),
								vmCalib.get(upperIndex).doubleValue(),
								vmCalib.get(lowerIndex).doubleValue()));

						break;
					}

				} else if (intValue == intCalib.get(x)) {
					// An exact match returns the stored volt value without interpolation or
					// rounding.
					vm.add(vmCalib.get(x));
					break;
				} else if (x == intCalib.size() - 1) {
					// A value below every count is extended downward along the last segment.
					int upperIndex = x - 1;
					int lowerIndex = x;
					vm.add(interpol(intValue,
							intCalib.get(upperIndex).doubleValue(),
							intCalib.get(lowerIndex).doubleValue(),
							vmCalib.get(upperIndex).doubleValue(),
							vmCalib.get(lowerIndex).doubleValue()));
					break;
				}
			}
		}

		return vm;
	}

	/**
	 * Straight-line interpolation or extrapolation through (upperInt, upperDouble) and (lowerInt,
	 * lowerDouble). Equal counts make diffInt 0, and the result becomes infinite or NaN.
	 */
	public double interpol(int value, double upperInt, double lowerInt,
			double upperDouble, double lowerDouble) {
		double diffInt = upperInt - lowerInt;
		double diffDouble = upperDouble - lowerDouble;

		double delta = (diffDouble / diffInt);
		double returnValue = lowerDouble + (value - lowerInt) * delta;

		// Rounds to three decimals, so results below 0.0005 become 0.
		return ((double) Math.round(1000 * returnValue)) / 1000;
	}

	public void performCalibration() {
		vmData.clear();

		for (int i = 0; i < integerData.size(); i++) {

			int intValue = integerData.get(i);

			ArrayList<Double> vmCalib = this.cM.getLine(i, 0);
			ArrayList<Double> intCalib = this.cM.getLine(i, 1);

			for (int x = 0; x < intCalib.size(); x++) {

				if (intValue > intCalib.get(x)) {
					int upperIndex, lowerIndex;
					if (x != 0) {
						upperIndex = x - 1;
						lowerIndex = x;

						vmData.add(interpol(intValue,
								intCalib.get(upperIndex).doubleValue(),
								intCalib.get(lowerIndex).doubleValue(),
								vmCalib.get(upperIndex).doubleValue(),
								vmCalib.get(lowerIndex).doubleValue()));

						break;
					} else {
						upperIndex = x;
						lowerIndex = x + 1;

						vmData.add(interpol(intValue,
								intCalib.get(upperIndex).doubleValue(),
								intCalib.get(lowerIndex).doubleValue(),
								vmCalib.get(upperIndex).doubleValue(),
								vmCalib.get(lowerIndex).doubleValue()));

						break;
					}

				} else if (intValue == intCalib.get(x)) {
					vmData.add(vmCalib.get(x));
					break;
				} else if (x == intCalib.size() - 1) {
					int upperIndex = x - 1;
					int lowerIndex = x;
					vmData.add(interpol(intValue,
							intCalib.get(upperIndex).doubleValue(),
							intCalib.get(lowerIndex).doubleValue(),
							vmCalib.get(upperIndex).doubleValue(),
							vmCalib.get(lowerIndex).doubleValue()));
					break;
				}
			}
		}
	}

	// store the current data set into the database
	public void storeDataToDatabase() {

		// A snapshot of the fields set by the latest decode and calibration, so it must run after
		// both.
		BTDataEntry entry = new BTDataEntry();
		entry.setDate(btDate);
		entry.setData(vmData);
		entry.setGPSData(gpsData);
		entry.setOverdrive(overdrive);

		dbAdapter.createBTDataEntry(DB_DATA_TABLENAME, entry);
	}

	// Show a toast message with given string
	public void makeToast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG)
				.show();
	}

	// send a low battery notification once
	public void batteryAlertNotification() {
		// The flag makes repeated low readings produce a single notification until mHandler clears
		// it.
		if (batteryAlertAlreadySent == false) {
			Intent inte = new Intent(this, MainView.class);
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0, inte,
					0);

			Notification notice = new Notification(
					R.drawable.actionbaricon_warning,
					getString(R.string.expom_battery_warning),
					System.currentTimeMillis());
			notice.setLatestEventInfo(this,
					getString(R.string.expom_battery_warning),
					getString(R.string.battery_level_below_10), pendIntent);
			// AUTO_CANCEL removes the notification on tap. ONLY_ALERT_ONCE keeps a re-post with
			// the same id from sounding again.
			notice.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS
					| Notification.FLAG_ONLY_ALERT_ONCE;
			// Android reads this as a pause followed by alternating vibrate and pause lengths in
			// milliseconds.
			notice.vibrate = new long[] { 100, 200, 100, 200, 100, 500 };
			notice.sound = uri;

			mNotifyMgr.notify(BATTERY_NOTIFICATION, notice);
			batteryAlertAlreadySent = true;
		}
	}

	// broadcast connection status
	private void btConnectionStatusBroadcast() {
		Intent broadcast = new Intent();
		broadcast.setAction(BackgroundService.BTCONNECTION_BROADCAST);
		sendBroadcast(broadcast);
	}

	// broadcast battery status
	private void batteryStatusBroadcast() {
		Intent broadcast = new Intent();
		broadcast.setAction(BackgroundService.BATTERY_BROADCAST);
		sendBroadcast(broadcast);
	}

	// broadcast live view data
	public void liveViewBroadcast(ArrayList<Integer> integers,
			ArrayList<Double> doubles) {
		Intent broadcast = new Intent();
		broadcast.setAction(BackgroundService.LIVEVIEW_BROADCAST);

		// Sized for 16 bands: fewer doubles leave trailing zeros, and more than 16 would overflow
		// the array.
		double[] temp = new double[16];
		for (int i = 0; i < doubles.size(); i++) {
			temp[i] = doubles.get(i);
		}

		// An ArrayList passed to putExtra travels as a Serializable extra.
		broadcast.putExtra(BackgroundService.LIVEVIEW_BROADCAST_INTEGERS,
				integers);
		broadcast.putExtra(BackgroundService.LIVEVIEW_BROADCAST_DOUBLES, temp);

		sendBroadcast(broadcast);
	}

	// broadcast history progress
	public void historyBroadcast(int progress, int length) {
		Intent broadcast = new Intent();
		broadcast.setAction(BackgroundService.HISTORY_BROADCAST);
		// Progress and length are sent as int extras. The value -1 for both is used when a
		// download is finished.
		broadcast.putExtra(BackgroundService.HISTORY_PROGRESS_BROADCAST,
				progress);
		broadcast.putExtra(BackgroundService.HISTORY_LENGTH_BROADCAST, length);

		sendBroadcast(broadcast);
	}

	public void writeToTxt(ArrayList<Integer> list) {

		// Writes to test.csv in the app's folder on external storage. FileWriter replaces any
		// earlier contents.
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		File dir = new File(filepath + "/"
				+ getString(R.string.sd_card_directory));
		dir.mkdirs();
		File file = new File(dir, "test.csv");

		try {
			FileWriter fw = new FileWriter(file);

			for (int i = 0; i < list.size(); i++) {
				// Thirty-six values per group, separated by ';', with three newlines after every
				// 36th value. This matches the 36-value history record.
				if (((i + 1) % 36) == 0)
					fw.append(String.valueOf(list.get(i)) + "\n\n\n");
				else
					fw.append(String.valueOf(list.get(i)) + ";");
			}

			fw.flush();
			fw.close();

			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(this,
					new String[] { file.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {

						}
					});

		} catch (IOException e) {
			// Write errors are only printed, so the caller gets no signal that the file is
			// missing.
			e.printStackTrace();
		}
	}

}
