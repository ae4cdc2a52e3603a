/*
 * Draws the stored history channels of the hosting activity as line series on one androidplot XY
 * chart, and shows or hides each series by a boolean preference per channel. onCreateView loads
 * the label and key arrays from resources and picks a label set from the naming preference. It
 * then reads the data from the activity, builds one format and one series per key, and calls
 * updateView. While the fragment is between onResume and onStop, any shared preference change
 * reruns updateView. Key i, color i, label i, series i and channel i are matched by index.
 */
package com.jalririx.expomlite.api14.Fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.jalririx.expomapp.api14.R;
import com.jalririx.expomlite.api14.Activities.HistoryChannelDetailView;
import com.jalririx.expomlite.api14.Background.HistoryData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ChannelPlotFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private XYPlot plot;
    private HistoryChannelDetailView act;
    private SharedPreferences prefs;
    
    private HistoryData historyData;
    
    /**
     * Holds each sample index divided by 60 with integer division, so indices 0 to 59 become 0 and
     * 60 to 119 become 1.
     */
    private ArrayList<Integer> time = new ArrayList<Integer>();
    /**
     * One key per channel; its length sets how many series are built, so plotColors,
     * selectedChannels and the history data must each have at least this many entries.
     */
    private String[] preferenceKeysExpom3;
    private String[] plotColors;
    
	/**
	 * These static arrays are overwritten from resources on every onCreateView.
	 */
	public static String[] channelsExpom2CH;
	public static String[] channelsExpom3CH;
	public static String[] channelsExpom3Korea;
	public static String[] channelsExpom3Japan;
	public static String[] channelNamings;
	public static String[] selectedChannels;
	
    /**
     * Parallel lists filled once in setupView and indexed the same way as preferenceKeysExpom3.
     */
    private ArrayList<SimpleXYSeries> xySeriesList = new ArrayList<SimpleXYSeries>();
    private ArrayList<LineAndPointFormatter> formatList = new ArrayList<LineAndPointFormatter>();
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.channel_plot_fragment_layout, container, false);       
        
        // Must be set before selectChannelNaming, which reads the naming preference from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
		channelsExpom2CH = getResources().getStringArray(R.array.bandname_ch_array_expom2);
		channelsExpom3CH = getResources().getStringArray(R.array.bandname_ch_array_expom3);
		channelsExpom3Korea = getResources().getStringArray(R.array.bandname_korea_array_expom3);
		channelsExpom3Japan = getResources().getStringArray(R.array.bandname_japan_array_expom3);

		channelNamings = getResources().getStringArray(R.array.channelnaming_selection);
		// Runs only after channelNamings and the label arrays are loaded, because it reads them.
		this.selectChannelNaming();
		
        preferenceKeysExpom3 = getResources().getStringArray(R.array.preferencekeys_array_expom3);
        
        plotColors = getResources().getStringArray(R.array.plot_colors);
       
        plot = (XYPlot) rootView.findViewById(R.id.channelPlotFragmentPlot);
       
        // Must come before setupView, which reads historyData to size the domain and fill the
        // series.
        prepareData();
        
        setupView();
        
        return rootView;
    }
    
    /**
     * Reads the naming preference, defaulting to the first naming, and compares it with the first
     * three namings in order: a match with entry 0 picks the CH labels, 1 the Korea labels and 2
     * the Japan labels. Any other stored value falls back to the CH labels.
     */
    public void selectChannelNaming() {
		if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[0])) {
			//selection 1
			selectedChannels = channelsExpom3CH;
		} else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[1])) {
			//selection 2
			selectedChannels = channelsExpom3Korea;
		} else if(prefs.getString(getString(R.string.channelnamingpreferencekey), channelNamings[0]).equals(channelNamings[2])) {
			//selection 3
			selectedChannels = channelsExpom3Japan;
		} else {
			//default selection
			selectedChannels = channelsExpom3CH;
		}
	}

	@Override
	public void onResume() {
		// Registered here and removed in onStop, so preference changes only redraw the plot while
		// the fragment is resumed.
		prefs.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onStop() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	public void prepareData() {
        // The host activity must be a HistoryChannelDetailView, or this cast throws
        // ClassCastException.
        act = (HistoryChannelDetailView) getActivity();
        historyData = act.data;
       
        // Adds one time entry per sample of channel 0, appending to whatever the list already
        // holds.
        for(int i = 0; i < historyData.getChannel(0).size(); i++) {
              time.add(i/60);
        }
           
        if(historyData != null){
              // Logs the total number of channels held by the history data.
              Log.v("history", "historydata null size " + historyData.getAllChannels().size());
        }
        Log.v("history", "plot data prepared");
    }
   
    public void setupView() {
        // setup plot parameters
        plot.setTitle("Plot Title Channel soundso");
        // Draws a square border; the two null arguments pass no border or background paint.
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setPlotPadding(0, 0, 0, 0);
        
        plot.setGridPadding(5, 5, 5, 5);
        // Left, top, right and bottom padding in pixels that leaves room for the axis labels.
        plot.getGraphWidget().setPadding(40, 30, 10, 30); //TODO: adjust padding to label-size

        
        plot.setBackgroundColor(Color.WHITE);
        // Zero sizes with FILL let the graph widget take up the whole plot area.
        plot.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        
        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.BLACK);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
        // Axis label text is 30 pixels high.
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(30);
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(30);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.BLACK);
        plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
        plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
        
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, historyData.getNumOfPoints());
        plot.setDomainValueFormat(new DecimalFormat("0"));
        plot.setDomainStepValue(100);
        plot.setDomainLabel("Domain");
        plot.getDomainLabelWidget().pack();
        plot.getDomainLabelWidget().position(0, XLayoutStyle.RELATIVE_TO_CENTER, 0, YLayoutStyle.ABSOLUTE_FROM_BOTTOM, AnchorPosition.BOTTOM_MIDDLE);
        
        // Removes the title widget from the layout, so the title set above is not drawn.
        plot.getLayoutManager().remove(plot.getTitleWidget());
       
        Log.v("history", "channel size ");
        // Prepare the xy series
        for(int i = 0; i < preferenceKeysExpom3.length; i++) {
              // The line color comes from plotColors[i] through Color.parseColor, which throws
              // IllegalArgumentException on text it cannot parse. The point and fill colors have
              // alpha 0, so only the line is visible, and null gives no point labels.
              formatList.add(new LineAndPointFormatter(Color.parseColor(plotColors[i]), Color.argb(0, 0, 0, 255), Color.argb(0, 0, 0, 0), null));
              xySeriesList.add(new SimpleXYSeries(selectedChannels[i]));
              // With Y_VALS_ONLY each value's x is its position in the channel list, so a channel
              // of 300 samples spans x from 0 to 299.
              xySeriesList.get(i).setModel(this.historyData.getChannel(i), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        }
       
        updateView();

       
        Log.v("history", "plot view setup");
    }
   
    /**
     * Rebuilds the shown series and the range from the current preferences, and can be called
     * again at any time. Each series is removed before any is added, so repeated calls never stack
     * duplicates. A channel whose key has no stored value defaults to shown.
     */
    public void updateView() {
        double maxlevel = 0;
        double minlevel = 0;
       
        for(int i = 0; i < preferenceKeysExpom3.length; i++) {
              plot.removeSeries(xySeriesList.get(i));
              // Only shown channels add to maxlevel and minlevel, so hidden channels do not
              // stretch the range.
              if(prefs.getBoolean(preferenceKeysExpom3[i], true)) {
                    plot.addSeries(xySeriesList.get(i), formatList.get(i));
                    // An empty channel has no maximum or minimum, so it leaves both levels alone.
                    if(this.historyData.getChannel(i).isEmpty()) {
                          continue;
                    }
                    // Collections.max and Collections.min throw on an empty list, which is why
                    // empty channels are skipped just above.
                    double maxTemp = Collections.max(this.historyData.getChannel(i));
                    if(maxTemp > maxlevel) {
                          maxlevel = maxTemp;
                    }
                    double minTemp = Collections.min(this.historyData.getChannel(i));
                    if(minTemp < minlevel) {
                          minlevel = minTemp;
                    }
              }
        }
        // The lower bound is fixed at 0, so negative values found in minlevel are cut off. With no
        // channel shown, or only zeros, the range is 0 to 1, so it never has zero height or step.
        if(maxlevel == 0) {
              maxlevel = 1;
        }
        plot.setRangeBoundaries(0, maxlevel, BoundaryMode.FIXED);
        plot.setRangeStepValue(1);
        // Ten steps from 0 to the top, e.g. a largest shown value of 2.5 gives a step of 0.25 and
        // grid lines at 0, 0.25 and so on up to 2.5.
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, maxlevel/10);
        plot.setRangeValueFormat(new DecimalFormat("0.000"));
        plot.setRangeLabel("Range");
       
        // Two columns by nine rows gives room for 18 legend entries.
        plot.getLegendWidget().setTableModel(new DynamicTableModel(2, 9));
        plot.getLegendWidget().setSize(new SizeMetrics(190, SizeLayoutType.ABSOLUTE, 400, SizeLayoutType.ABSOLUTE));
        // Anchors the legend's top left corner 500 pixels from the right edge and 10 from the top.
        plot.getLegendWidget().setPositionMetrics(new PositionMetrics(500, XLayoutStyle.ABSOLUTE_FROM_RIGHT, 10, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP));
        plot.getLegendWidget().setPadding(10, 1, 1, 1);
        // A new bold 22-pixel paint is made and set on every update.
        Paint textpaint = new Paint();
        textpaint.setTextSize(22);
        textpaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        plot.getLegendWidget().setTextPaint(textpaint);
       
        plot.redraw();
        plot.calculateMinMaxVals();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key change, even one unrelated to the channels, triggers a full update.
		updateView();
	}
}
