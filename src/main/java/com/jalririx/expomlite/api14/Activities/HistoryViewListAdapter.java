/*
 * Shows each history table with its row count and keeps the set of selected rows for
 * HistoryListView's delete and export actions.
 */
package com.jalririx.expomlite.api14.Activities;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalririx.expomapp.api14.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryViewListAdapter extends ArrayAdapter<String> {

	private int layout;
	/**
	 * Row count per table name, so the counts stay with their tables when rows are removed.
	 */
	private HashMap<String, Integer> rowCounts = new HashMap<String, Integer>();
	/**
	 * Holds the selected positions only.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	public HistoryViewListAdapter(Context context, int resource, List<String> tables, ArrayList<Integer> sizes) {
		super(context, resource, tables);
		layout = resource;
		for (int i = 0; i < tables.size(); i++) {
			rowCounts.put(tables.get(i), sizes.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		((TextView) row.findViewById(R.id.historyview_listitem_text)).setText(getItem(position));
		((TextView) row.findViewById(R.id.historyview_listitem_dateinterval)).setText(rowCounts.get(getItem(position)) + " rows");
		row.setBackgroundColor(mSelectedItemsIds.get(position) ? getContext().getResources().getColor(R.color.lightblue50) : 0);
		return row;
	}

	public void toggleSelection(int position) {
		if (mSelectedItemsIds.get(position))
			mSelectedItemsIds.delete(position);
		else
			mSelectedItemsIds.put(position, true);
		notifyDataSetChanged();
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
}
