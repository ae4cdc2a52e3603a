/*
 * Robolectric tests of the Bluetooth path end to end: a BackgroundService and a MainView are
 * started, an ExpomDevice from the test stubs is paired and connected, and the assertions read the
 * service's fields, the database rows, the menu and the views. Most tests go through the connect
 * helper, which waits until bluetoothConnectionStatus is 2 and, for ids of 30 and up, until the
 * calibration has come over Bluetooth. measure then waits for exactly one new stored sample and
 * runs the main looper so the views show it. The fields service, view and expom are set by these
 * helpers and read by the checks that follow them.
 */
package com.jalririx.expomlite.api14;

import static com.jalririx.expomlite.stubs.ExpomLiteStart.await;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.calibration;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.idle;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.row;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startMainView;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startService;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.storedSamples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.DeviceListActivity;
import com.jalririx.expomlite.api14.Activities.MainView;
import com.jalririx.expomlite.api14.Background.BTDataEntry;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.CalibMatrices;
import com.jalririx.expomlite.api14.Background.DatabaseAdapter;
import com.jalririx.expomlite.stubs.ExpomDevice;
import com.jalririx.expomlite.stubs.ExpomLiteStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

	/**
	 * Same serial port profile UUID as BluetoothService, used to get hold of the device's socket
	 * in the connect tests.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final Context app = RuntimeEnvironment.getApplication();
	private BackgroundService service;
	private MainView view;
	private ExpomDevice expom;

	private void connect(final int id, int[][] calibration, int battery) throws IOException {
		service = startService();
		expom = new ExpomDevice(id, calibration, battery);
		BluetoothDevice device = expom.pair();
		view = startMainView();
		ExpomLiteStart.connect(view, device);
		// With id 42 this also waits for bluetoothCalib; with id 12 it stops waiting once status
		// is 2 and the calibration object exists.
		await(() -> service.bluetoothConnectionStatus == 2 && service.cM != null && (id < 30 || service.cM.bluetoothCalib));
	}

	private void measure(int... counts) throws IOException {
		final int before = storedSamples();
		expom.measure(counts);
		// Waiting for one more row than before ties each call to exactly one frame from the
		// device.
		await(() -> storedSamples() == before + 1);
		// Lets queued main-thread work run so the views reflect the stored sample before the
		// asserts.
		idle();
	}

	/**
	 * Sixteen band values rising by step: counts(1000, 0) is sixteen times 1000, counts(0, 10) is
	 * 0, 10, ..., 150.
	 */
	private static int[] counts(int first, int step) {
		int[] counts = new int[16];
		for (int b = 0; b < 16; b++)
			counts[b] = first + step * b;
		return counts;
	}

	private MenuItem menuItem(int id) {
		// The main view's options menu is read from its private optionsMenu field by reflection.
		return ((Menu) getField(view, "optionsMenu")).findItem(id);
	}

	private int bluetoothIcon() {
		// Compares icons by the drawable resource they were created from.
		return shadowOf(menuItem(R.id.mainviewmenu_btsearch).getIcon()).getCreatedFromResId();
	}

	private BTDataEntry lastSample() {
		List<BTDataEntry> rows = new DatabaseAdapter(app).getBTDataEntries(BackgroundService.DB_DATA_TABLENAME);
		// Takes the last row of the data table as the newest sample.
		return rows.get(rows.size() - 1);
	}

	/** A calibration file for one device: point x of each channel is (16 - x) V/m at 1600 - 100 x counts. */
	private void writeCalibrationFile(int name, int device, int channels) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), app.getString(name));
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		for (int c = 0; c < channels; c++) {
			// Each channel block is its device and channel header, one line of 16 field values (16
			// down to 1 V/m), one line of counts (1600 down to 100), then a closing ~Channel line.
			out.write("Device\t" + device + "\nChannel\t" + c + "\n");
			for (int x = 0; x < 16; x++)
				out.write((16 - x) + "\t");
			out.write("\n");
			for (int x = 0; x < 16; x++)
				out.write((1600 - 100 * x) + "\t");
			out.write("\n~Channel\t" + c + "\n");
		}
		out.close();
	}

	@Test
	public void connectsThroughTheMenuAndDeviceListAndTakesTheDevicesCalibration() throws IOException {
		service = startService();
		BluetoothDevice device = new ExpomDevice(42, calibration(), 80).pair();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		// Holding the connect keeps the service in its connecting state long enough to check the
		// menu.
		shadowOf(socket).blockConnect();
		view = startMainView();
		ExpomLiteStart.connect(view, device);
		await(() -> service.bluetoothConnectionStatus == 1);
		idle();
		// While connecting, the Bluetooth item shows a progress bar instead of its icon.
		assertTrue(menuItem(R.id.mainviewmenu_btsearch).getActionView() instanceof ProgressBar);

		// Releasing the connect lets the link come up and the device's calibration arrive.
		shadowOf(socket).unblockConnect();
		await(() -> service.cM != null && service.cM.bluetoothCalib);
		assertEquals(2, service.bluetoothConnectionStatus);
		// Device 42 is taken as an Expom 3 with a complete Bluetooth calibration.
		assertEquals(3, service.expomVersion);
		assertEquals(2, service.cM.status);
		assertTrue(service.cM.bluetoothCalib);
		assertNull(menuItem(R.id.mainviewmenu_btsearch).getActionView());
		assertEquals(R.drawable.actionbaricon_bt_green, bluetoothIcon());
	}

	@Test
	public void frameShowsCalibratedValuesInThresholdColoursWithTheTotal() throws IOException {
		connect(42, calibration(), 80);
		// band b's points are 3000 - 200 x + 10 b counts; the last point (x = 15) is 0 V/m
		int[] counts = counts(0, 10);
		counts[0] = 2000; // point 5: 0.28117 V/m
		counts[1] = 3010; // point 0: 5 V/m, the row's maximum
		measure(counts);

		int black = app.getResources().getColor(R.color.black);
		TextView[] fm = row(view, 1);
		assertEquals("FM: ", fm[0].getText().toString());
		assertEquals("0.281 V/m", fm[1].getText().toString());
		assertEquals(black, fm[1].getCurrentTextColor());
		assertEquals("5.000 V/m", row(view, 2)[1].getText().toString());
		assertEquals(app.getResources().getColor(R.color.lightred), barColour(2));
		assertEquals(app.getResources().getColor(R.color.lightblue), barColour(1));
		TextView[] low = row(view, 3);
		assertEquals("0.000 V/m", low[1].getText().toString());
		// A zero reading has its label greyed.
		assertEquals(app.getResources().getColor(R.color.lightgray), low[0].getCurrentTextColor());
		// sqrt(0.28117^2 + 5^2)
		assertEquals("5.007 V/m", row(view, 0)[1].getText().toString());
		assertEquals("LIVE VIEW", view.getActionBar().getTitle());
	}

	private int barColour(int row) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.liveview_layout);
		ProgressBar bar = (ProgressBar) ((ViewGroup) rows.getChildAt(row)).getChildAt(0);
		return ((ShapeDrawable) ((ClipDrawable) bar.getProgressDrawable()).getDrawable()).getPaint().getColor();
	}

	@Test
	public void expom2DeviceTakesItsCalibrationFromTheFile() throws IOException {
		writeCalibrationFile(R.string.calibration_file_expom2, 12, 16);
		// Device 12 gets no calibration over Bluetooth, so its values must come from the file
		// written above.
		connect(12, null, 0);
		measure(counts(1000, 0));
		measure(counts(950, 0));

		assertEquals(2, service.expomVersion);
		assertEquals(2, service.cM.status);
		assertFalse(service.cM.bluetoothCalib);
		String[] names = app.getResources().getStringArray(R.array.bandname_ch_array_expom2);
		assertEquals(names[1] + ": ", row(view, 1)[0].getText().toString());
		// halfway between 10 V/m at 1000 counts and 9 V/m at 900
		assertEquals("9.500 V/m", row(view, 1)[1].getText().toString());
		// All 16 channels read 9.5 V/m, and the total is sqrt(16 × 9.5²) = 4 × 9.5 = 38.00.
		assertEquals("38.00 V/m", row(view, 0)[1].getText().toString());
		// Seven GPS fields, each empty when the device sent no GPS text.
		assertEquals(Arrays.asList("", "", "", "", "", "", ""), lastSample().getGPSData());
	}

	@Test
	public void deviceNameWithoutANumberIsTakenAsAnUncalibratedExpom2() throws IOException {
		service = startService();
		expom = new ExpomDevice(12, null, 0);
		BluetoothDevice device = expom.pair();
		// Without a number in the name no device id is found, so calibration status 0 and the raw
		// count 1000 is shown instead of V/m.
		shadowOf(device).setName("Expom-RF");
		view = startMainView();
		ExpomLiteStart.connect(view, device);
		await(() -> service.cM != null);
		measure(counts(1000, 0));

		assertEquals(2, service.expomVersion);
		assertEquals(0, service.cM.status);
		assertEquals("1000", row(view, 1)[1].getText().toString());
	}

	@Test
	public void deviceListScansForDevicesThatAreNotPaired() {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView others = (ListView) list.findViewById(R.id.new_devices);
		// No device is bonded here, so the paired list holds only its placeholder.
		assertEquals(app.getString(R.string.none_paired), ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(app.getString(R.string.scanning), list.getTitle());
		// A scan that ends with no device found adds the none-found placeholder at position 0.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(app.getString(R.string.none_found), others.getItemAtPosition(0));

		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:EA:00:00:2B");
		shadowOf(found).setName("Expom-RF 43");
		// The found device is not bonded, so it is appended after the placeholder, at position 1.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		shadowOf(others).performItemClick(0); // "none found": no address
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		shadowOf(others).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The address is the part of the entry after its newline.
		assertEquals("00:0E:EA:00:00:2B", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void batteryItemShowsTheLevelAndLowBatteryIsNotifiedOnce() throws IOException {
		connect(42, calibration(), 55);
		measure(counts(0, 0));
		assertTrue(menuItem(R.id.mainviewmenu_batterystatus).isVisible());
		menuItem(R.id.mainviewmenu_batterystatus).getActionView().performClick();
		// The battery item shows the level sent by the device in a toast.
		assertEquals("Expom-RF Battery Status: 55%", ShadowToast.getTextOfLatestToast());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// At 55% no low battery notification exists yet.
		assertNull(shadowOf(notifications).getNotification(BackgroundService.BATTERY_NOTIFICATION));
		expom.batteryLevel = 5;
		measure(counts(0, 0));
		// Dropping to 5% raises the notification once.
		assertNotNull(shadowOf(notifications).getNotification(BackgroundService.BATTERY_NOTIFICATION));
		notifications.cancel(BackgroundService.BATTERY_NOTIFICATION);
		measure(counts(0, 0));
		// Still at 5% after the notification was dismissed, no new one is posted.
		assertNull(shadowOf(notifications).getNotification(BackgroundService.BATTERY_NOTIFICATION));
		// recharged above 10%, then low again: warned again
		expom.batteryLevel = 50;
		measure(counts(0, 0));
		expom.batteryLevel = 5;
		measure(counts(0, 0));
		assertNotNull(shadowOf(notifications).getNotification(BackgroundService.BATTERY_NOTIFICATION));
	}

	@Test
	public void disconnectAndExitAskFirst() throws IOException {
		connect(42, calibration(), 80);
		// While connected, the Bluetooth item asks before disconnecting; the positive button
		// confirms.
		shadowOf(view).clickMenuItem(R.id.mainviewmenu_btsearch);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, service.bluetoothConnectionStatus);
		// Status 0 and the plain Bluetooth icon mark the link as down.
		assertEquals(R.drawable.actionbaricon_bt, bluetoothIcon());

		shadowOf(view).clickMenuItem(R.id.mainviewmenu_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(view.isFinishing());
		// Exit, once confirmed, both finishes the view and stops the service.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedConnectIsReportedAndLeavesTheLinkDown() throws IOException {
		service = startService();
		BluetoothDevice device = new ExpomDevice(42, calibration(), 80).pair();
		// the device is out of reach
		device.createRfcommSocketToServiceRecord(SPP_UUID).close();
		view = startMainView();
		ExpomLiteStart.connect(view, device);
		await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		idle();

		assertEquals(0, service.bluetoothConnectionStatus);
		assertEquals(R.drawable.actionbaricon_bt, bluetoothIcon());
	}

	@Test
	public void eachSampleIsStoredWithItsGpsText() throws IOException {
		connect(42, calibration(), 80);
		// Seven GPS text fields, stored as they are with the sample.
		expom.gps = new String[] { "3", "4723.1234N", "00832.5678E", "412.0", "01.20", "07", "000.5" };
		measure(counts(2000, 10));

		BTDataEntry sample = lastSample();
		assertEquals(Arrays.asList(expom.gps), sample.getGPSData());
		// With counts(2000, 10) band b sits at 2000 + 10 b, its point 5, so band 15 at 2150 reads
		// 0.28117 V/m.
		assertEquals(0.28117, sample.getData().get(15), 1e-9);
		assertEquals("0", sample.getOverdrive());
	}

	@Test
	public void calibrationInterpolatesAndExtrapolatesAtBothEnds() throws IOException {
		int[][] table = new int[16][16];
		for (int b = 0; b < 16; b++)
			for (int x = 0; x < 16; x++)
				table[b][x] = 6000 - 200 * x;
		connect(42, table, 80);
		int[] counts = counts(3000, 0);
		counts[0] = 6400; // above point 0: along points 0 and 1
		counts[1] = 5000; // on point 5
		counts[2] = 5100; // between points 4 and 5
		counts[3] = 1000; // below point 15: along points 14 and 15
		measure(counts);

		List<Double> vm = lastSample().getData();
		assertEquals(9.377, vm.get(0), 1e-9);
		assertEquals(0.28117, vm.get(1), 1e-9);
		assertEquals(0.391, vm.get(2), 1e-9);
		assertEquals(-0.016, vm.get(3), 1e-9);
	}

	@Test
	public void frameDateIsBcdWithTheSecondsTopBitLeftOut() {
		service = startService();
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.DECEMBER, 27, 23, 45, 59);
		byte[] frame = new ExpomDevice(42, calibration(), 80).frame(new int[16], time);
		// The seconds byte gets its top bit set; the decoded time must still show 59 seconds.
		frame[38] |= 0x80; // seconds byte
		int[] buffer = new int[frame.length];
		// Masked to unsigned values the way the Bluetooth reader hands payloads over.
		for (int i = 0; i < frame.length; i++)
			buffer[i] = frame[i] & 0xFF;
		// Analysed and stored directly, with no link, to test the frame decoding alone.
		service.analyzeDataExpom3(buffer);
		service.storeDataToDatabase();

		assertEquals("27-12-2026 23:45:59", BackgroundService.dateFormatText.format(lastSample().getDate().getTime()));
	}

	@Test
	public void calibrationFileStatusIsMissingIncompleteOrComplete() throws IOException {
		// No calibration file gives status 0.
		assertEquals(0, new CalibMatrices(app, 31, 3).status);
		writeCalibrationFile(R.string.calibration_file_expom3, 31, 15);
		// Fifteen of the sixteen channels gives status 1.
		assertEquals(1, new CalibMatrices(app, 31, 3).status);
		writeCalibrationFile(R.string.calibration_file_expom3, 31, 16);
		CalibMatrices complete = new CalibMatrices(app, 31, 3);
		assertEquals(2, complete.status);
		// The counts line starts 1600, 1500, as 1600 - 100 x gives for points 0 and 1.
		assertEquals(Arrays.asList(1600.0, 1500.0), complete.getLine(15, 1).subList(0, 2));
	}
}
