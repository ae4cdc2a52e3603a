package com.jalririx.expomlite.api14;

import static com.jalririx.expomlite.stubs.ExpomLiteStart.await;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.calibration;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.idle;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startMainView;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.startService;
import static com.jalririx.expomlite.stubs.ExpomLiteStart.storedSamples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.HistoryChannelDetailView;
import com.jalririx.expomlite.api14.Activities.HistoryListView;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.DatabaseAdapter;
import com.jalririx.expomlite.api14.Fragments.ChannelSelectFragment;
import com.jalririx.expomlite.stubs.ExpomDevice;
import com.jalririx.expomlite.stubs.ExpomLiteStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * The application context that the DatabaseAdapter below and the string and array lookups in
	 * the tests are built on.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter db = new DatabaseAdapter(app);
	private HistoryListView history;

	private void openHistoryList() {
		// setup() drives the activity through create, start and resume; idle() then runs work
		// posted to the main looper before the test reads the list.
		history = Robolectric.buildActivity(HistoryListView.class).setup().get();
		idle();
	}

	private ListView list() {
		return (ListView) history.findViewById(R.id.historylistview);
	}

	private String rowText(int position, int id) {
		// Passing a null convertView makes the adapter inflate a fresh row for the position, so
		// its labels can be read without the ListView laying out children.
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A history table whose row r holds the values r + 1 to r + 16. */
	private void storeTable(String name, int rows) {
		// The table gets the service's history columns and types, the same layout a download
		// produces.
		db.createTable(name, Arrays.asList(BackgroundService.DB_HISTORY_COLUMNS), Arrays.asList(BackgroundService.DB_HISTORY_TYPES));
		ArrayList<ArrayList<Double>> entries = new ArrayList<ArrayList<Double>>();
		for (int r = 0; r < rows; r++) {
			ArrayList<Double> entry = new ArrayList<Double>();
			// Row 0 thus holds 1.0 to 16.0 and row 1 holds 2.0 to 17.0, the values the export and
			// plot tests check.
			for (int c = 0; c < 16; c++)
				entry.add((double) (r + c + 1));
			entries.add(entry);
		}
		db.createHistoryEntryList(name, entries);
	}

	/**
	 * Each long click toggles its position, so calling this again with a selected position
	 * deselects it. The open ActionMode is read from the private field mActionMode by reflection.
	 */
	private ActionMode select(int... positions) {
		for (int position : positions)
			list().getOnItemLongClickListener().onItemLongClick(list(), null, position, 0);
		return getField(history, "mActionMode");
	}

	@Test
	public void downloadFromTheConnectedDeviceAddsACalibratedTable() throws Exception {
		final BackgroundService service = startService();
		ExpomDevice expom = new ExpomDevice(42, calibration(), 80);
		ExpomLiteStart.connect(startMainView(), expom.pair());
		// No frame is sent until this condition holds, so the measurements below arrive after the
		// calibration packet.
		await(() -> service.cM != null && service.cM.bluetoothCalib);
		int[] counts = new int[16];
		// Each band's count equals its own point 5 of calibration(): 3000 - 200 * 5 + 10 * b =
		// 2000 + 10 * b, so all 16 bands should convert to the same value.
		for (int b = 0; b < 16; b++)
			counts[b] = 2000 + 10 * b; // point 5 of each band: 0.28117 V/m
		for (int frame = 1; frame <= 3; frame++) {
			expom.measure(counts);
			// Copied into a final local because the lambda cannot capture the changing loop
			// variable.
			final int samples = frame;
			await(() -> storedSamples() == samples);
		}

		openHistoryList();
		// Measurements went to the data table only, so no history table is listed yet.
		assertEquals(0, list().getCount());
		shadowOf(history).clickMenuItem(R.id.historylistviewmenu_download);
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The download is over once its progress dialog closes, and only then is the list
		// refreshed and read.
		await(() -> !progress.isShowing());

		assertEquals(1, list().getCount());
		String table = (String) list().getItemAtPosition(0);
		assertTrue(table, table.startsWith("history_"));
		// The row label counts the records, and the device kept one record per measure() call,
		// three in all.
		assertEquals("3 rows", rowText(0, R.id.historyview_listitem_dateinterval));
		List<String> reports = new ArrayList<String>();
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (broadcast.getAction().equals(BackgroundService.HISTORY_BROADCAST))
				reports.add(broadcast.getIntExtra(BackgroundService.HISTORY_PROGRESS_BROADCAST, 0) + "/"
						+ broadcast.getIntExtra(BackgroundService.HISTORY_LENGTH_BROADCAST, 0));
		}
		// One broadcast per record as progress out of the total, then a final one with -1 for both
		// values.
		assertEquals(Arrays.asList("1/3", "2/3", "3/3", "-1/-1"), reports);
		ArrayList<ArrayList<Double>> rows = db.getHistoryDataEntries(table);
		assertEquals(3, rows.size());
		// Every value of the last downloaded row must come out as the point-5 value, showing the
		// calibration was applied to the history records.
		for (double value : rows.get(2))
			assertEquals(0.28117, value, 1e-9);
	}

	@Test
	public void downloadNeedsAConnectedDevice() {
		startService();
		openHistoryList();
		shadowOf(history).clickMenuItem(R.id.historylistviewmenu_download);
		// Without a paired link the download is refused with a toast and no dialog.
		assertEquals("Expom not connected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesTheSelectedTables() {
		startService();
		storeTable("history_01012026_1000", 1);
		storeTable("history_01012026_1100", 2);
		storeTable("history_01012026_1200", 3);
		openHistoryList();
		// The list follows name order, so positions 0 and 2 are the 10:00 and 12:00 tables.
		ActionMode mode = select(0, 2);
		assertEquals("2 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);

		assertEquals(Arrays.asList("history_01012026_1100"), db.getListOfTables());
		assertEquals(1, list().getCount());
		// Only the 11:00 table, stored with two rows, is left.
		assertEquals("2 rows", rowText(0, R.id.historyview_listitem_dateinterval));
	}

	@Test
	public void exportsOneSelectedTableToCsv() throws Exception {
		startService();
		storeTable("history_01012026_1000", 2);
		storeTable("history_01012026_1100", 1);
		openHistoryList();
		ActionMode mode = select(0, 1);
		mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
		// With two tables picked, the export is refused.
		assertEquals("Please only select one item for the export.", ShadowToast.getTextOfLatestToast());

		// a folder in the file's place makes the export fail
		File folder = new File(Environment.getExternalStorageDirectory(), "ExpomLite/history_01012026_1100.csv");
		// mkdirs leaves a directory where the CSV for the 11:00 table would be written.
		folder.mkdirs();
		// Toggles position 0 off, leaving only position 1, the 11:00 table, selected in the same
		// action mode.
		select(0);
		mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
		// The result toast is awaited instead of read at once, because it appears only after the
		// export has finished.
		await(() -> "History export failed.".equals(ShadowToast.getTextOfLatestToast()));

		// Position 0 goes back on and position 1 off, so only the 10:00 table, with two rows, is
		// exported.
		select(0, 1);
		mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("History exported to "));
		// The toast ends with the written file's path.
		File csv = new File(ShadowToast.getTextOfLatestToast().substring("History exported to ".length()));
		assertEquals("history_01012026_1000.csv", csv.getName());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size());
		String[] values = lines.get(1).split(";");
		// Values are separated by semicolons.
		assertEquals(17, values.length);
		// total first, then the 16 channels
		assertEquals(String.valueOf(Math.sqrt(2 * 2 + 3 * 3 + 4 * 4 + 5 * 5 + 6 * 6 + 7 * 7 + 8 * 8 + 9 * 9 + 10 * 10
				+ 11 * 11 + 12 * 12 + 13 * 13 + 14 * 14 + 15 * 15 + 16 * 16 + 17 * 17)), values[0]);
		// Channel 1 of row 1 is 1 + 0 + 1 = 2.0 and channel 16 is 1 + 15 + 1 = 17.0. The total is
		// the square root of the sum of the channels' squares.
		assertEquals("2.0", values[1]);
		assertEquals("17.0", values[16]);
	}

	private XYPlot plot(HistoryChannelDetailView detail) {
		return (XYPlot) detail.findViewById(R.id.channelPlotFragmentPlot);
	}

	private HistoryChannelDetailView openDetail(int rows) {
		startService();
		storeTable("history_01012026_1000", rows);
		openHistoryList();
		// A click on item 0 should start the detail activity; its intent is taken from the shadow
		// and used to build that activity.
		list().performItemClick(null, 0, 0);
		Intent intent = shadowOf(history).getNextStartedActivity();
		HistoryChannelDetailView detail = Robolectric.buildActivity(HistoryChannelDetailView.class, intent).setup().get();
		idle();
		return detail;
	}

	@Test
	public void detailViewPlotsTheTickedChannelsBesideTheirBoxes() {
		HistoryChannelDetailView detail = openDetail(2);

		String[] names = app.getResources().getStringArray(R.array.bandname_ch_array_expom3);
		List<XYSeries> series = new ArrayList<XYSeries>(plot(detail).getSeriesSet());
		// All 17 boxes start ticked, so there is one series for the total and one for each of the
		// 16 channels.
		assertEquals(17, series.size());
		assertEquals(names[0], series.get(0).getTitle());
		// Row 0 holds 1 to 16, and 1² + 2² + … + 16² = 16 * 17 * 33 / 6 = 1496.
		assertEquals(Math.sqrt(1496), series.get(0).getY(0).doubleValue(), 1e-9);
		assertEquals(names[1], series.get(1).getTitle());
		// FM is channel 1; at row 1 its value is 1 + 0 + 1 = 2.
		assertEquals(2.0, series.get(1).getY(1).doubleValue(), 1e-9);
		assertEquals(names[16], series.get(16).getTitle());
		// The last channel at row 0 is 0 + 15 + 1 = 16.
		assertEquals(16.0, series.get(16).getY(0).doubleValue(), 1e-9);

		// untick FM on the channel tab, then back to the plot
		ActionBar bar = detail.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		idle();
		// The pager's current fragment is taken to be the channel tab's preference list.
		ChannelSelectFragment boxes = (ChannelSelectFragment) detail.getFragmentManager().findFragmentById(R.id.pager);
		String fm = app.getString(R.string.fm_preference);
		assertEquals(names[1], boxes.findPreference(fm).getTitle());
		// Item 1 is the FM box; clicking it toggles the box and stores false under its key.
		boxes.getPreferenceScreen().onItemClick(null, null, 1, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(fm, true));
		bar.selectTab(bar.getTabAt(0));
		idle();
		series = new ArrayList<XYSeries>(plot(detail).getSeriesSet());
		assertEquals(16, series.size());
		// The FM series is gone and the next channel takes its place.
		assertEquals(names[2], series.get(1).getTitle());

		// (de)select all: all on while one is off, then all off
		bar.selectTab(bar.getTabAt(1));
		idle();
		// Looked up again after the tab switch, since the fragment may have been replaced.
		boxes = (ChannelSelectFragment) detail.getFragmentManager().findFragmentById(R.id.pager);
		// The same item toggles all boxes: with one box off it ticks all of them, and a second tap
		// unticks all.
		shadowOf(detail).clickMenuItem(R.id.channelselection_de_select_all);
		assertTrue(((CheckBoxPreference) boxes.findPreference(fm)).isChecked());
		shadowOf(detail).clickMenuItem(R.id.channelselection_de_select_all);
		for (String key : app.getResources().getStringArray(R.array.preferencekeys_array_expom3))
			assertFalse(key, ((CheckBoxPreference) boxes.findPreference(key)).isChecked());
		// an empty plot still gets a range with a step
		bar.selectTab(bar.getTabAt(0));
		idle();
		assertTrue(plot(detail).getSeriesSet().isEmpty());
		// The range step must stay positive even with no series to set a range from.
		assertTrue(plot(detail).getRangeStepValue() > 0);
	}

	@Test
	public void detailViewOfATableWithoutSamplesShowsEmptyLines() {
		XYPlot plot = plot(openDetail(0));
		assertEquals(17, plot.getSeriesSet().size());
		// Each box is ticked, but the table has no rows, so the first series has no points.
		assertEquals(0, plot.getSeriesSet().iterator().next().size());
	}
}
