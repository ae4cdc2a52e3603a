/*
 * Writes the columns of a HistoryData set to a semicolon-separated file in a directory on external
 * storage. startExport runs the write as a background task while a progress dialog is shown, then
 * a toast reports either the file path or a failure. The statusOK and exportFile fields carry the
 * result from the background write to the step that runs afterwards on the UI thread.
 */
package com.jalririx.expomlite.api14.Background;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.jalririx.expomapp.api14.R;

import java.io.File;
import java.io.FileWriter;

public class DatabaseToCSVExporter {

	private ProgressDialog pDialog;
	private Context con;
	private boolean statusOK = true;
	private File exportFile;
	private DatabaseAdapter dbAdapter;
	private File directory;
	private String extStoragePath;
	private HistoryData historyData;

	public DatabaseToCSVExporter(Context context, HistoryData data) {
		con = context;
		historyData = data;
		extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		dbAdapter = new DatabaseAdapter(con); 
		// The result of mkdirs is not checked, and an existing directory is kept as it is.
		directory = new File(extStoragePath +"/"+context.getString(R.string.sd_card_directory));
		directory.mkdirs();
	}
	
	public void startExport() {
		new ExportTask().execute();
	}

	private class ExportTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the dialog opened in onPreExecute stays up until
			// onPostExecute.
			exportHistoryDatabase();
			return null;
		}

		/**
		 * This runs even when the export failed; the success toast then gives way to a failure
		 * toast.
		 */
		@Override
		protected void onPostExecute(Void result) {
			pDialog.cancel();
			if(statusOK)
				Toast.makeText(con, con.getString(R.string.databasesucessfullyexportettofolder)+exportFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(con, "History export failed.", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(con, con.getString(R.string.exportingcsv), con.getString(R.string.pleasewait), true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	public void exportHistoryDatabase() {
			if(historyData.getAllChannels() != null) {
				FileWriter fw = null;
				try {
					// The file is named after the data name, so "run1" gives run1.csv in the
					// export directory. The FileWriter overwrites any existing file of that name.
					exportFile = new File(directory,"/"+historyData.getDataName()+".csv");
					Log.v("philipba", exportFile.getAbsolutePath());
					exportFile.createNewFile();
					fw = new FileWriter(exportFile);
					// Writes one line per point and one value per list in list order, each
					// followed by a semicolon. Example: a point whose first two channels are 3 and
					// 4 and the rest zero writes "5.0;3.0;4.0;0.0;" and so on, ending in ";".
					for(int i = 0; i < historyData.getChannel(0).size(); i++) {
						for(int l = 0; l < historyData.getAllChannels().size(); l++){
							fw.append(String.valueOf(historyData.getChannel(l).get(i))+";");
						}
						fw.append("\n");
					}
					fw.flush();
					fw.close();
					// Asks the media scanner to index the new file so other apps can see it; the
					// callback only prints the path.
					MediaScannerConnection.scanFile(con, new String[] { exportFile.getAbsolutePath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									System.out.println("SCAN COMPLETED: " + path);
								}
							});
					Log.v("philipba", "history export ok");
				} catch (Exception e) {
					statusOK = false;
					Log.v("philipba", "history export failed");
					e.printStackTrace();
					// a writer left open by a failed append is closed here
					try {
						if(fw != null)
							fw.close();
					} catch (Exception closeFailed) {
					}
				}
			}
		}
	}
