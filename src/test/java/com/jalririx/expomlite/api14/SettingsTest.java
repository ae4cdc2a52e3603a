/*
 * Robolectric tests of the Settings activity, reached through MainView's settings item. They cover
 * saving and cancelling the channel naming dialog, the debug entry switching the live view between
 * raw counts and field values, and the history entry opening HistoryListView. The main field keeps
 * MainView's controller: openSettings pauses and stops MainView before building Settings, and
 * backToMainView restarts and resumes it. The choices made in Settings are then checked in the
 * live view.
 */
package com.jalririx.expomlite.api14;

import static com.jalririx.expomlite.stubs.ExpomLiteStart.await;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.calibration;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.idle;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.row;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startService;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.storedSamples;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.ChannelNamingDialogPreference;
import com.jalririx.expomlite.api14.Activities.HistoryListView;
import com.jalririx.expomlite.api14.Activities.MainView;
import com.jalririx.expomlite.api14.Activities.Settings;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.stubs.ExpomDevice;
import com.jalririx.expomlite.stubs.ExpomLiteStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<MainView> main;

	/** Opens Settings through MainView's settings item, MainView going to the background. */
	private Settings openSettings() {
		// The settings item only fires an intent; Robolectric does not start the activity, so the
		// intent is taken and built here.
		shadowOf(main.get()).clickMenuItem(R.id.mainviewmenu_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// MainView is paused and stopped here and restarted and resumed later, so that changes
		// made in Settings reach it on its way back, as the tests' checks of the live view expect.
		main.pause().stop();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		idle();
		return settings;
	}

	private void backToMainView() {
		main.restart().resume();
		idle();
	}

	private void chooseNaming(Settings settings, int entry, int button) {
		// The naming preference is looked up by its key string.
		ChannelNamingDialogPreference naming = (ChannelNamingDialogPreference) settings.findPreference(app.getString(R.string.channelnamingpreferencekey));
		naming.show();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.channelnamingdialogpreference_spinner)).setSelection(entry);
		// The chosen button decides whether the spinner's entry is saved.
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void savedChannelNamingShowsInTheLiveViewAndCancelKeepsIt() {
		startService();
		main = Robolectric.buildActivity(MainView.class).setup();
		idle();
		Settings settings = openSettings();
		// Spinner entry 1 saved with OK stores "Korea".
		chooseNaming(settings, 1, AlertDialog.BUTTON_POSITIVE);
		String key = app.getString(R.string.channelnamingpreferencekey);
		assertEquals("Korea", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
		// Entry 2 picked but cancelled leaves the stored naming unchanged.
		chooseNaming(settings, 2, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Korea", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));

		backToMainView();
		String[] korea = app.getResources().getStringArray(R.array.bandname_korea_array_expom3);
		// After MainView resumes, all 17 rows take their names from the Korea array.
		for (int i = 0; i < 17; i++)
			assertEquals(korea[i] + ":", row(main.get(), i)[0].getText().toString());
	}

	@Test
	public void debugSwitchTurnsRawCountsOnAndOff() throws IOException {
		final BackgroundService service = startService();
		ExpomDevice expom = new ExpomDevice(42, calibration(), 80);
		main = Robolectric.buildActivity(MainView.class).setup();
		ExpomLiteStart.connect(main.get(), expom.pair());
		await(() -> service.cM != null && service.cM.bluetoothCalib);

		int[] counts = new int[16];
		counts[0] = 300;
		// Only the first two channels have counts; the other 14 stay at 0.
		counts[1] = 400;
		Settings settings = openSettings();
		// List item 1 is the debug switch; each click toggles it.
		settings.getListView().performItemClick(null, 1, 0);
		backToMainView();
		assertEquals("LIVE VIEW (Debug)", main.get().getActionBar().getTitle());
		expom.measure(counts);
		// Waits until the frame has been stored, which happens after it was received.
		await(() -> storedSamples() == 1);
		idle();
		assertEquals("300", row(main.get(), 1)[1].getText().toString());
		// Row 1 shows channel 0's raw count, and row 0 the total of the raw counts: sqrt(300² +
		// 400²) = 500.
		assertEquals("500", row(main.get(), 0)[1].getText().toString());
		assertEquals("LIVE VIEW (Debug)", main.get().getActionBar().getTitle());

		settings = openSettings();
		// A second click turns debug off again.
		settings.getListView().performItemClick(null, 1, 0);
		backToMainView();
		expom.measure(counts);
		await(() -> storedSamples() == 2);
		idle();
		assertEquals("LIVE VIEW", main.get().getActionBar().getTitle());
		// With debug off the same counts are shown as a value in V/m.
		assertEquals("0.002 V/m", row(main.get(), 1)[1].getText().toString());
	}

	@Test
	public void historyEntryOpensTheHistoryList() {
		startService();
		main = Robolectric.buildActivity(MainView.class).setup();
		Settings settings = openSettings();
		// List item 2 is the history entry.
		settings.getListView().performItemClick(null, 2, 0);
		// Only the class of the started intent is checked; the history list itself is not built.
		assertEquals(HistoryListView.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
