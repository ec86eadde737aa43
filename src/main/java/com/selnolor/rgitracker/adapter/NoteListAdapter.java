/*
 * Fills a list view with one row per note, showing the note's date as day.month.year, its
 * department, and its text rendered from HTML. As in the history adapter, a row is inflated only
 * when no recycled view is passed in. Positions double as ids, and rows read straight from the
 * list given to the constructor.
 */
package com.selnolor.rgitracker.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.model.Note;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class NoteListAdapter extends BaseAdapter {
	private final Activity activity;
	private List<Note> items;

	public NoteListAdapter(Activity activity, List<Note> items) {
		super();
		this.activity = activity;
		this.items = items;
	}

	public Note getNote(int index) {
		return items.get(index);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getNote(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.note_list_item, parent,
					false);
		}

		Note note = items.get(position);

		// A formatter is created per row, with the same dotted pattern as the history rows.
		DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		TextView twDate = convertView.findViewById(R.id.tv_date);
		twDate.setText(sdf.format(note.getDate()));

		TextView twDept = convertView
				.findViewById(R.id.tv_dept);
		twDept.setText(note.getDepartment());

		TextView twNote = convertView.findViewById(R.id.tv_note);
		// Html.fromHtml turns markup in the note text into styled text, so tags are rendered
		// rather than printed.
		twNote.setText(Html.fromHtml(note.getText()));

		return convertView;
	}

}
