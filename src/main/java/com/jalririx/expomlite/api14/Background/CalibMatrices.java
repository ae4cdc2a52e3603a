/*
 * Loads per-channel calibration matrices for one device from a tab-separated text file on external
 * storage, or accepts a matrix set handed in from elsewhere. The constructor chooses the file by
 * version. Both readers scan the file line by line with two flags and a channel counter, and add
 * one list of numbers per data row to the matrix of the current channel. Afterwards status is 0
 * for a read error, 1 when the number of channel matrices is not 16, and 2 otherwise. Callers then
 * read rows or whole matrices by channel index.
 */
package com.jalririx.expomlite.api14.Background;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalririx.expomapp.api14.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalibMatrices {

	private Context context;
	private int deviceNumb = 0;
	private int expomVersion = 3;
	/**
	 * The outer index is the channel, the middle index the row, and the inner list holds the
	 * numbers parsed from that row.
	 */
	private ArrayList<ArrayList<ArrayList<Double>>> ct = new ArrayList<ArrayList<ArrayList<Double>>>();
	
	// 0 = error, 1 = channels have size of max. 15, 2 = file ok
	public int status = 0;
	/**
	 * Set only by setCalibMatrixExpom3, to mark that the matrices were supplied rather than read
	 * from the file.
	 */
	public boolean bluetoothCalib = false;
	
	/**
	 * A version other than 2 or 3 reads nothing, which leaves ct empty and status at 0.
	 */
	public CalibMatrices(Context con, int deviceNumber, int expVers) {
		context = con;
		deviceNumb = deviceNumber;
		expomVersion = expVers;
		if(expomVersion == 2) {
			readTextFileExpom2();
		}
		else if(expomVersion == 3) {
			readTextFileExpom3();
		}
	}
	/**
	 * Replaces the whole matrix set and leaves status as the constructor's read set it.
	 */
	public void setCalibMatrixExpom3(ArrayList<ArrayList<ArrayList<Double>>> matrix) {
		ct = matrix;
		bluetoothCalib = true;
	}
	
	/* read in the calibration matrices of this device from the
	 * calibration file on external storage
	 */
	public void readTextFileExpom3() { 
			Log.v("philipba", "read text file into RAM");
			
		    File sdcard = Environment.getExternalStorageDirectory();
		    File file = new File(sdcard, context.getString(R.string.calibration_file_expom3));
		    Log.v("philipba", "using expom3 calibration file");
		    // A row is stored only while both flags are true. The device flag is set by a
		    // "Device\t<n>" line for this device, and the channel flag by the "Channel\t<k>" line
		    // of the next expected channel.
		    boolean inDeviceBlock = false;
		    BufferedReader br = null;
		    try {
		        boolean inChannelBlock = false;
				br = new BufferedReader(new FileReader(file));
				int channel = 0;
				String line;
				while ((line = br.readLine()) != null) {
				    if(inDeviceBlock && inChannelBlock){
				    	// The header line is never parsed as data, because the channel flag is
				    	// only set further down in the same pass. The end marker is excluded by
				    	// this test.
				    	if(!line.equalsIgnoreCase("~Channel\t"+channel)){
				    		List<String> elements = Arrays.asList(line.split("\t"));
					    	ArrayList<Double> numbers = new ArrayList<Double>();
					    	for(String s : elements) {
					    		try {
					    			// Tokens that are not numbers are dropped without notice. For
					    			// example, "a\t1.5\t2" gives [1.5, 2.0], and a row with no
					    			// numbers adds an empty list.
					    			numbers.add(Double.parseDouble(s));
					    		}
					    		catch(NumberFormatException nfe) {}
					    	}
					    	Log.v("CalibMatrices", "channel " + channel + " numb " + numbers.size());
					    	ct.get(channel).add(numbers);
				    	}
				    }
				    // The end marker clears both flags, so the next channel is read only if
				    // another "Device\t<n>" line for this device comes before its header. After
				    // channel 15 ends, the counter is 16 and reading stops, which covers channels
				    // 0 to 15.
				    if(line.equalsIgnoreCase("~Channel\t" + channel) && inDeviceBlock && inChannelBlock){
				    	inDeviceBlock = false;
				    	inChannelBlock = false;
				    	channel++;
				    	if(channel > 15)
				    		break;
				    }
				    if(line.equalsIgnoreCase("Device\t" + deviceNumb) && !inDeviceBlock) {
				    	inDeviceBlock = true;
				    }
				    if(line.equalsIgnoreCase("Channel\t" + channel) && inDeviceBlock) {
				    	inChannelBlock = true;
				    	// One new matrix is added per accepted header, so the ct index always
				    	// equals the channel counter.
				    	ct.add(new ArrayList<ArrayList<Double>>());
				    }
				}
				br.close();
				status = 2;
				Log.v("philipba", "text file successfully read");
		    }
		    catch (Exception e) {
		    	Log.v("philipba", e.getMessage());
		    	status = 0;
		    	// a reader left open by a failed read is closed here
		    	try {
		    		if(br != null)
		    			br.close();
		    	} catch (Exception closeFailed) {
		    	}
		    }
		    // Example: a file with only channels 0 to 9 for this device reads without error but
		    // leaves 10 matrices, so status becomes 1.
		    if(ct.size() != 16 && status != 0) {
		    	status = 1;
		    }
		  }
	
	/**
	 * Parses the version 2 file the same way as readTextFileExpom3, without logging each row.
	 */
	public void readTextFileExpom2() { 
		Log.v("philipba", "read text file into RAM");
		
	    File sdcard = Environment.getExternalStorageDirectory();
	    File file = new File(sdcard, context.getString(R.string.calibration_file_expom2));
	    Log.v("philipba", "using expom2 calibration file");
	    boolean inDeviceBlock = false;
	    BufferedReader br = null;
	    try {
	        boolean inChannelBlock = false;
			br = new BufferedReader(new FileReader(file));
			int channel = 0;
			String line;
			while ((line = br.readLine()) != null) {
			    if(inDeviceBlock && inChannelBlock) {
			    	if(!line.equalsIgnoreCase("~Channel\t"+channel)){
			    		List<String> elements = Arrays.asList(line.split("\t"));
				    	ArrayList<Double> numbers = new ArrayList<Double>();
				    	for(String s : elements) {
				    		try {
				    			numbers.add(Double.parseDouble(s));
				    		}
				    		catch(NumberFormatException nfe) {}
				    	}
				    	ct.get(channel).add(numbers);
			    	}
			    }
			    if(line.equalsIgnoreCase("~Channel\t" + channel) && inDeviceBlock && inChannelBlock) {
			    	inDeviceBlock = false;
			    	inChannelBlock = false;
			    	channel++;
			    	if(channel > 15)
			    		break;
			    }
			    if(line.equalsIgnoreCase("Device\t" + deviceNumb) && !inDeviceBlock) {
			    	inDeviceBlock = true;
			    }
			    if(line.equalsIgnoreCase("Channel\t" + channel) && inDeviceBlock) {
			    	inChannelBlock = true;
			    	ct.add(new ArrayList<ArrayList<Double>>());
			    }
			}
			br.close();
			Log.v("philipba", "text file successfully read");
			status = 2;
	    }
	    catch (Exception e) {
	    	Log.v("philipba", e.getMessage());
	    	status = 0;
	    	// a reader left open by a failed read is closed here
	    	try {
	    		if(br != null)
	    			br.close();
	    	} catch (Exception closeFailed) {
	    	}
	    }
	    if(ct.size() != 16 && status != 0) {
	    	status = 1;
	    }
	  }
	
	/**
	 * Throws IndexOutOfBoundsException when the channel or row lies outside what was read.
	 */
	public ArrayList<Double> getLine(int channel, int line) {
		return ct.get(channel).get(line);
	}
	
	public ArrayList<ArrayList<Double>> getMatrixOfChannel(int channel) {
		return ct.get(channel);
	}
	
	public int getSize() {
		return ct.size();
	}
	
}
