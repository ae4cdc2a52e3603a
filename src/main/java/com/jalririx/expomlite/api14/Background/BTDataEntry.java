/*
 * Holds one sensor record: a row id, a timestamp, an overdrive text, a list of measurement values
 * and a list of GPS text fields. DatabaseAdapter writes and reads them in the order date, values,
 * overdrive, GPS. The getters return the stored lists themselves, so editing a returned list
 * changes the entry.
 */
package com.jalririx.expomlite.api14.Background;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class BTDataEntry {
	
	private int id;
	private Calendar date;
	private String overdrive;
	private ArrayList<String> gpsData;
	private ArrayList<Double> data;
	
	/**
	 * Placeholder entry: the current time, the text "null" for overdrive and all 7 GPS fields, and
	 * 16 zero values, matching the column counts the database layout uses.
	 */
	public BTDataEntry() {
  		this.date = Calendar.getInstance();
  		this.overdrive = "null";
  		this.gpsData = new ArrayList<String>();
  		for(int i = 0; i < 7; i++) {
  			gpsData.add("null");
  		}
  		this.data = new ArrayList<Double>();
  		for(int i = 0; i < 16; i++) {
  			data.add(0.0);
  		}
	}
	
	public BTDataEntry(int id, String d, ArrayList<Double> dat, String overd, ArrayList<String> gpsD) {
  		
		try {
			date = Calendar.getInstance();
			// If parsing fails, the trace is printed and the date keeps the current time set on
			// the line above.
			date.setTime(BackgroundService.dateFormatText.parse(d));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.id = id;
		this.data = dat;
		this.overdrive = overd;
		this.gpsData = gpsD;
  		
  	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public ArrayList<Double> getData() {
		return data;
	}

	public void setData(ArrayList<Double> data) {
		this.data = data;
	}
	
	public String getOverdrive() {
		return overdrive;
	}

	public void setOverdrive(String overdrive) {
		this.overdrive = overdrive;
	}

	public ArrayList<String> getGPSData() {
		return gpsData;
	}

	public void setGPSData(ArrayList<String> data) {
		this.gpsData = data;
	}
}
