package com.jalririx.expomlite.api14.Background;

import android.util.Log;

import java.util.ArrayList;

/**
 * Splits rows of 16 channel values into 17 column lists; list 0 is the root of the sum of
 * squares and list l+1 holds channel l, in the order of the names, keys and colours, which put
 * Total first. Example: values 3 and 4, rest zero, give a total of 5.
 */
public class HistoryData {

	private ArrayList<ArrayList<Double>> allChannels = new ArrayList<ArrayList<Double>>();
	private String dataName;
	
	public HistoryData(ArrayList<ArrayList<Double>> data, String name) {
		// All 17 lists exist even for empty input, so getNumOfPoints returns 0 then.
		for(int i = 0; i < 17; i++) {
			allChannels.add(new ArrayList<Double>());
		}
		for(int i = 0; i < data.size(); i++) {
			double total = 0;

			// Every input row must hold at least 16 values.
			for(int l = 0; l < 16; l++) {
		    	ArrayList<Double> temp = data.get(i);
		    	allChannels.get(l+1).add(temp.get(l));
		    	total+=temp.get(l)*temp.get(l);
			}
			// list 0 holds the magnitude over all 16 channels
			allChannels.get(0).add(Math.sqrt(total));
		}
		dataName = name;
		Log.v("history", "history data: channels: " + allChannels.size()  + " nofpoints: " + allChannels.get(0).size());
	}
	
	public ArrayList<Double> getChannel(int channel) {
		return allChannels.get(channel);
	}
	
	public ArrayList<ArrayList<Double>> getAllChannels() {
		return allChannels;		
	}
	
	public int getNumOfPoints() {
		return allChannels.get(0).size();
	}

	public String getDataName() {
		return dataName;
	}

}
