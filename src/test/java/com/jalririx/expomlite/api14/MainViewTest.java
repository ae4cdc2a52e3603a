/*
 * Robolectric tests of MainView, each run after BackgroundService has been started so that
 * MainView's bindService call is answered with the service's binder. They check the starting live
 * view and menu, that status broadcasts arriving after the service connection is lost leave the
 * Bluetooth icon unchanged, and that an uncaught exception is written to the trace file and then
 * passed to the handler that was installed before. The menu and the service connection are private
 * fields, read by reflection.
 */
package com.jalririx.expomlite.api14;

import static com.jalririx.expomlite.stubs.ExpomLiteStart.idle;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.row;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startMainView;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Menu;
import android.view.ViewGroup;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.MainView;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.TopExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

	@Test
	public void startsBoundToTheServiceWithOneRowPerChannel() {
		startService();
		// Started after the service, so that the service is there for MainView's binding when the
		// view comes up.
		MainView view = startMainView();

		assertEquals("LIVE VIEW", view.getActionBar().getTitle());
		String[] names = view.getResources().getStringArray(R.array.bandname_ch_array_expom3);
		// One row for the total and one for each of the 16 channels.
		assertEquals(17, ((ViewGroup) view.findViewById(R.id.liveview_layout)).getChildCount());
		// Each row's name label is the band name followed by a colon.
		for (int i = 0; i < 17; i++)
			assertEquals(names[i] + ":", row(view, i)[0].getText().toString());

		Menu menu = getField(view, "optionsMenu");
		// The icon's source resource shows which drawable the Bluetooth item carries at start.
		assertEquals(R.drawable.actionbaricon_bt, shadowOf(menu.findItem(R.id.mainviewmenu_btsearch).getIcon()).getCreatedFromResId());
		assertNotNull(menu.findItem(R.id.mainviewmenu_batterystatus).getActionView().findViewById(R.id.mainview_battery_verticalprogressbar));
		assertNotNull(menu.findItem(R.id.mainviewmenu_settings));
		assertNotNull(menu.findItem(R.id.mainviewmenu_exit));
	}

	@Test
	public void statusBroadcastsAfterTheServiceIsGoneLeaveTheIcons() {
		startService();
		MainView view = startMainView();
		((ServiceConnection) getField(view, "serviceConnection")).onServiceDisconnected(null);
		// The connection was just reported as lost, so these status broadcasts arrive while no
		// service is bound.
		view.sendBroadcast(new Intent(BackgroundService.BTCONNECTION_BROADCAST));
		view.sendBroadcast(new Intent(BackgroundService.BATTERY_BROADCAST));
		// Robolectric hands broadcasts to receivers through the main looper, so idle() delivers
		// them before the icon is checked.
		idle();

		Menu menu = getField(view, "optionsMenu");
		// The icon is still the starting drawable, and the receivers threw nothing.
		assertEquals(R.drawable.actionbaricon_bt, shadowOf(menu.findItem(R.id.mainviewmenu_btsearch).getIcon()).getCreatedFromResId());
	}

	@Test
	public void uncaughtExceptionTraceIsKeptAndHandedOn() throws Exception {
		// A one-element array lets the anonymous handler record the exception it receives.
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		};
		// Installed before MainView starts, so the handler the app sets up finds this one as the
		// previous default.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		try {
			startService();
			MainView view = startMainView();
			IllegalStateException crash = new IllegalStateException("crash in the live view");
			// Calls whatever default handler is in place now; the test expects the app to have
			// replaced the one set above with its own, which then passes the exception on.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, handedOn[0]);
			String trace = new String(Files.readAllBytes(new File(view.getFilesDir(), TopExceptionHandler.STACK_TRACE_FILE).toPath()));
			assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: crash in the live view"));
			// The exception was created in this test method, so its trace includes this class's
			// frames.
			assertTrue(trace, trace.contains("at " + getClass().getName()));
		} finally {
			// Clears the default handler so that it does not carry over into later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}
}
