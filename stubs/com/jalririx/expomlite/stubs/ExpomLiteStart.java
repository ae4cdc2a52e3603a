/*
 * Starts ExpomLite under Robolectric, which stands in for the phone. It plays the host's part only:
 * it creates BackgroundService and hands its binder to bindService, pairs an Expom-RF stand-in,
 * starts MainView, connects through the app's own Bluetooth item and device list, lets a few
 * frames arrive and prints the live view. The tests use the same host steps.
 */
package com.jalririx.expomlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.DeviceListActivity;
import com.jalririx.expomlite.api14.Activities.MainView;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExpomLiteStart {

	/** Creates and starts the service as the system would, and answers bindService with it. */
	public static BackgroundService startService() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, BackgroundService.class), service.onBind(null));
		return service;
	}

	public static MainView startMainView() {
		MainView view = Robolectric.buildActivity(MainView.class).setup().get();
		idle();
		return view;
	}

	/** Taps MainView's Bluetooth item, picks the device in the device list and hands the result back. */
	public static void connect(MainView view, BluetoothDevice device) {
		shadowOf(view).clickMenuItem(R.id.mainviewmenu_btsearch);
		ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		for (int i = 0; i < paired.getCount(); i++) {
			if (((String) paired.getItemAtPosition(i)).endsWith(device.getAddress()))
				shadowOf(paired).performItemClick(i);
		}
		shadowOf(view).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Runs the main looper until the condition holds; the link's threads feed it meanwhile. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs what the main looper has due, frames included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	public static int storedSamples() {
		return new DatabaseAdapter(RuntimeEnvironment.getApplication()).getSizeOfTable(BackgroundService.DB_DATA_TABLENAME);
	}

	/** The name and value labels of live view row i. */
	public static TextView[] row(MainView view, int i) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.liveview_layout);
		ViewGroup labels = (ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
		return new TextView[] { (TextView) labels.getChildAt(0), (TextView) labels.getChildAt(1) };
	}

	/** Calibration of a device: band b's point x has 3000 - 200 x + 10 b counts. */
	public static int[][] calibration() {
		int[][] table = new int[16][16];
		for (int b = 0; b < 16; b++)
			for (int x = 0; x < 16; x++)
				table[b][x] = 3000 - 200 * x + 10 * b;
		return table;
	}

	@Test
	public void run() throws Exception {
		final BackgroundService service = startService();
		ExpomDevice expom = new ExpomDevice(42, calibration(), 80);
		BluetoothDevice device = expom.pair();
		MainView view = startMainView();
		connect(view, device);
		await(() -> service.cM != null && service.cM.status == 2);

		for (int frame = 1; frame <= 3; frame++) {
			int[] counts = new int[16];
			for (int b = 0; b < 16; b++)
				counts[b] = 600 + 150 * b + 50 * frame;
			expom.measure(counts);
			final int samples = frame;
			await(() -> storedSamples() == samples);
		}
		idle();
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.liveview_layout);
		System.out.println(view.getActionBar().getTitle());
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView[] labels = row(view, i);
			System.out.println(labels[0].getText() + "" + labels[1].getText());
		}
	}

	public static void main(String[] args) {
		JUnitCore.main(ExpomLiteStart.class.getName());
	}
}
