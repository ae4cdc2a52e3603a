/*
 * Lists the history tables stored in the local database, each with its row count, and lets the
 * user open one, delete several, or export one to CSV. It binds to BackgroundService to request a
 * history download from the connected device and shows a progress dialog for it. It listens for
 * "history_broadcast" intents that report progress and, with both values at -1, signal completion,
 * after which the table list is reloaded. A long press, or a tap while selection is active,
 * toggles rows through the adapter's selection set. An ActionMode with delete and share actions
 * stays open as long as at least one row is selected.
 */
package com.jalririx.expomlite.api14.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Background.BackgroundService;
import com.jalririx.expomlite.api14.Background.DatabaseAdapter;
import com.jalririx.expomlite.api14.Background.DatabaseToCSVExporter;
import com.jalririx.expomlite.api14.Background.HistoryData;

import java.util.ArrayList;
import java.util.List;

public class HistoryListView extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Builds the table list and also deletes or reads individual tables.
	 */
	private DatabaseAdapter dbAdapter;
	private DatabaseToCSVExporter csvExporter;
	private HistoryViewListAdapter listAdapter;
	private BackgroundService syncService;
	private ProgressDialog progressDialog;
	private ListView listView;
	private Context context;
	private Activity act;
	private ActionBar actionBar;
	private boolean serviceConnected = false;
	/**
	 * Table names shown in the list; index i here matches index i in sizes.
	 */
	private List<String> list = new ArrayList<String>();
	private IntentFilter historyFilter = new IntentFilter(BackgroundService.HISTORY_BROADCAST);
	/**
	 * Row count per table, filled in the same order as list.
	 */
	private ArrayList<Integer> sizes = new ArrayList<Integer>();
	/**
	 * Non-null only while the contextual selection bar is showing; onItemClick uses it to choose
	 * between opening a table and toggling selection.
	 */
	private ActionMode mActionMode; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		context = this;
		setContentView(R.layout.historylist_view);
		
		actionBar = this.getActionBar();
		
		actionBar.setTitle("History View");
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		dbAdapter = new DatabaseAdapter(this);
		
		// Sizes are cleared and recomputed so they stay aligned with the freshly loaded names.
		list = dbAdapter.getListOfTables();
		sizes.clear();
		for(int i=0; i<list.size(); i++) {
			sizes.add(dbAdapter.getSizeOfTable(list.get(i)));
		}		
		
		listView = (ListView) findViewById(R.id.historylistview);
		
		listAdapter = new HistoryViewListAdapter(this, R.layout.historylist_item, list, sizes);
		
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemSelect(position);
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.historylist_view, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding completes asynchronously: syncService stays null and serviceConnected false
		// until onServiceConnected runs.
		bindService(new Intent(this, BackgroundService.class), serviceConnection, Context.BIND_IMPORTANT);
		registerReceiver(historyReceiver, historyFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
		unregisterReceiver(historyReceiver);
	}
	
	private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The length extra defaults to 1200, the same value as the dialog's initial maximum.
			final int progress = intent.getIntExtra(BackgroundService.HISTORY_PROGRESS_BROADCAST, 0);
			final int length = intent.getIntExtra(BackgroundService.HISTORY_LENGTH_BROADCAST, 1200);
			// Only reports with progress below 5 reset the maximum, so the length sent with the
			// first packets fixes the bar's range.
			if(progress < 5) {
				progressDialog.setMax(length);
			}
			// Dialog and list changes are posted to the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Example: progress 300 of length 1200 just moves the bar; 1200 of 1200
					// switches the message; -1 with length -1 ends the download.
					if(progress<length && progress != -1 && length != -1) {
						progressDialog.setProgress(progress);
					} else if(progress == length && progress != -1) {
						progressDialog.setProgress(progress);
						progressDialog.setMessage("Saving to Database...");
					} else if(progress == -1 && length == -1) {
						progressDialog.dismiss();
						
						// After completion, names and sizes are rebuilt and a new adapter is set,
						// which also discards any row selection held by the old adapter.
						list = dbAdapter.getListOfTables();
						sizes.clear();
						for(int i=0; i<list.size(); i++) {
							sizes.add(dbAdapter.getSizeOfTable(list.get(i)));
						}
						
						listAdapter = new HistoryViewListAdapter(act, R.layout.historylist_item, list, sizes);
						listView.setAdapter(listAdapter);
					}
					
				}
			});
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.historylistviewmenu_download:
			// If the service is not bound yet, the download item does nothing.
			if(serviceConnected){
				// Both service fields must equal 2 before a request is sent; otherwise the first
				// check that fails picks the toast.
				if(syncService.bluetoothConnectionStatus == 2 
						&& syncService.cM.status == 2) {
					
					// A one-byte request goes through the service; the reply arrives as history
					// broadcasts handled by historyReceiver.
					byte[] message = {0x23};
					syncService.sendMessage(message);
					Toast.makeText(this, "History request sent", Toast.LENGTH_LONG).show();
					// show progressdialog
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle("Please wait ...");
					progressDialog.setMessage("Downloading Data ...");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// 60*20 = 1200, matching the receiver's default when no length extra is
					// present.
					progressDialog.setMax(60*20);
					progressDialog.setProgress(0);
					// The dialog cannot be cancelled, so it closes only when the receiver sees the
					// -1/-1 completion broadcast.
					progressDialog.setCancelable(false);
					progressDialog.show();
					
				} else if(syncService.bluetoothConnectionStatus != 2) {
					Toast.makeText(this, "Expom not connected.", Toast.LENGTH_LONG).show();
				} else if(syncService.cM.status != 2) {
					Toast.makeText(this, "Calibration not finished yet.", Toast.LENGTH_LONG).show();
				}
				
			}
			break;
		case android.R.id.home:
			// The Up button behaves like Back.
			super.onBackPressed();
			break;
		}
		return true;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// the connection with the service has been lost
			syncService = null;
			serviceConnected = false;
			Log.v("jdoe", "mainview service disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// the connection with the service has been established,
			// the local binder gives direct access to the service object
			syncService = ((BackgroundService.LocalBinder)service).getService();
			serviceConnected = true;
			Log.v("jdoe", "mainview service connected");
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActionMode == null) {
			Intent intent = new Intent(this, HistoryChannelDetailView.class);
			// Passes the clicked table name to HistoryChannelDetailView under the
			// "intentextra_tablename" extra.
			intent.putExtra(BackgroundService.INTENT_EXTRA_TABLE_NAME, list.get(position));
			startActivity(intent);
		} else {
			onListItemSelect(position);
		}
	}
	private void onListItemSelect(int position) {
		listAdapter.toggleSelection(position);
		// After the toggle, the count decides: the first selection opens the action mode, and
		// removing the last one finishes it, which then clears mActionMode in onDestroyActionMode.
		boolean hasCheckedItems = listAdapter.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null) {
			// there are some selected items, start the actionmode
			mActionMode = this.startActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && mActionMode != null) {
			// there no selected items, finish the actionmode
			mActionMode.finish();
		}

		if (mActionMode != null) {
			// The title shows the current count, for example "3 selected".
			mActionMode.setTitle(String.valueOf(listAdapter.getSelectedCount())
					+ " selected");
		}
	}
	private class ActionModeCallback implements ActionMode.Callback {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_historylistview, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch (item.getItemId()) {
			case R.id.menu_delete:
				SparseBooleanArray selected = listAdapter.getSelectedIds();
				// Walks from the highest selected position down, so removing a row does not shift
				// the positions still waiting to be removed.
				for (int i = (selected.size() - 1); i >= 0; i--) {
					if (selected.valueAt(i)) {
						String selectedItem = listAdapter.getItem(selected.keyAt(i));
						listAdapter.remove(selectedItem);
						// Removes the row from the adapter and drops the matching database table.
						dbAdapter.deleteTable(selectedItem);
					}
				}
				// Finishing the mode triggers onDestroyActionMode, which clears the selection.
				mode.finish();
				break;
				
			case R.id.menu_share:
				SparseBooleanArray sel = listAdapter.getSelectedIds();
				// Export runs only when exactly one row is selected: that table's entries are
				// wrapped in HistoryData with its name and handed to DatabaseToCSVExporter.
				if(sel.size()==1) {
					String selectedItem = listAdapter.getItem(sel.keyAt(0));
					csvExporter = new DatabaseToCSVExporter(context, new HistoryData(dbAdapter.getHistoryDataEntries(selectedItem), selectedItem));
					csvExporter.startExport();
				} else {
					Toast.makeText(context, "Please only select one item for the export.", Toast.LENGTH_LONG).show();
				}
				break;
				
			default:
				// Unknown items return false so the framework can handle them.
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection and mActionMode makes taps open tables again.
			listAdapter.removeSelection();
			mActionMode = null;
		}

	}
}
