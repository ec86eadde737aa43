/*
 * Fills a list view with one row per history entry. Each row shows the entry's date as a dotted
 * day.month.year string, and its location, status and comment in three more text views. A row is
 * inflated only when the list offers no view to reuse; otherwise the offered view is refilled in
 * place. Item ids are simply positions. The adapter reads the list it was given by reference,
 * without copying it.
 */
package com.selnolor.rgitracker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.model.HistoryEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter {
	private final Activity activity;
	/**
	 * Held by reference, so getCount and getView always read the caller's current list.
	 */
	private List<HistoryEntry> items;
	
	public HistoryListAdapter(Activity activity, List<HistoryEntry> items) {
		super();
		this.activity = activity;
		this.items = items;
	}
	
	public HistoryEntry getEntry(int index){
		return items.get(index);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an entry's id changes when entries before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.history_list_item, parent,
					false);
		}

		HistoryEntry entry = items.get(position);

		// A new formatter is built for every row: two-digit day and month, four-digit year, dot
		// separated.
		DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		TextView twDate = convertView.findViewById(R.id.tv_date);
		twDate.setText(sdf.format(entry.getDate()));

		TextView twAction = convertView
				.findViewById(R.id.tv_action);
		// The location goes into the view whose id is tv_action.
		twAction.setText(entry.getLocation());

		TextView twState = convertView.findViewById(R.id.tv_state);
		twState.setText(entry.getStatus());

		TextView twActor = convertView.findViewById(R.id.tv_actor);
		twActor.setText(entry.getComment());

		return convertView;
	}

}
