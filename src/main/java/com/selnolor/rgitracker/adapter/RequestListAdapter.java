/*
 * Builds the rows of a request list from tracked item details. Each row shows the request number,
 * status, category and owner, a name looked up from the numeric prefix of the serial, and how long
 * ago the item was last checked. When deadline colouring is on, a colour strip turns red for past
 * delivery dates and yellow for today. Requests whose serial is in the read list get bold title
 * and status text. setRequests and setReadRequests replace the backing data and call
 * notifyDataSetChanged so the rows are redrawn.
 */
package com.selnolor.rgitracker.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnolor.rgitracker.MainActivity;
import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.util.RgiUtils;

import java.util.Calendar;
import java.util.List;

public class RequestListAdapter extends BaseAdapter {

	private final Activity activity;
	private List<TrackedItemDetail> requests;
	/**
	 * Serials loaded from RgiUtils.loadUpdates at construction. getView checks each row's serial
	 * against them to pick bold or normal text.
	 */
	private List<String> readRequests;
	/**
	 * Fixed at construction; when false, getView never touches the colour strip.
	 */
	private boolean colorByDeadline;

	public RequestListAdapter(Activity activity,
			List<TrackedItemDetail> requests, boolean colorByDeadline) {
		super();
		this.activity = activity;
		this.requests = requests;
		this.readRequests = RgiUtils.loadUpdates(activity);
		this.colorByDeadline = colorByDeadline;
	}

	public TrackedItemDetail getRequest(int index) {
		return requests.get(index);
	}

	public List<TrackedItemDetail> getRequests() {
		return requests;
	}

	public void setRequests(List<TrackedItemDetail> requests) {
		this.requests = requests;
		this.notifyDataSetChanged();
	}

	public void setReadRequests(List<String> readRequests) {
		this.readRequests = readRequests;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return getRequest(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.cerere_list_item, parent,
					false);
		}

		TrackedItemDetail request = requests.get(position);
		String serial = request.getSerial();
		// The serial must hold an underscore with a decimal number before it; for "12_x" the
		// prefix is "12", giving 12. With no underscore, indexOf gives -1 and substring throws; a
		// non-numeric prefix makes parseInt throw.
		String sBcpi = serial.substring(0, serial.indexOf("_"));
		int iBcpi = Integer.parseInt(sBcpi);

		TextView tvReqNo = convertView
				.findViewById(R.id.tv_nr_cerere);
		tvReqNo.setText(String.valueOf(request.getRequestNumber()));

		TextView tvState = convertView.findViewById(R.id.tv_state);
		tvState.setText(request.getStatus());

		TextView tvTitle = convertView.findViewById(R.id.tv_title);
		tvTitle.setText(request.getCategory());

		TextView tvBcpi = convertView.findViewById(R.id.tv_bcpi);
		// The parsed prefix is the BCPI code whose name is shown.
		tvBcpi.setText(MainActivity.loadBcpiNames(activity.getResources())
				.get(iBcpi));

		TextView tvOwner = convertView.findViewById(R.id.tv_owner);
		tvOwner.setText(request.getOwner());

		TextView twUpdated = convertView
				.findViewById(R.id.tv_last_update);
		// Gives a relative span with minute resolution for checks up to a week old and an absolute
		// date beyond that, with abbreviated units.
		CharSequence lastCheck = DateUtils.getRelativeDateTimeString(activity,
				request.getLastCheck().getTime(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		// The resource string is joined directly to the relative time, with no separator added
		// here.
		twUpdated.setText(activity.getString(R.string.txt_verificare)
				+ lastCheck);

		if (colorByDeadline) {
			View v = convertView.findViewById(R.id.viewColors);
			if (request.getDeliveryDate() != null) {
				Calendar cDelivery = Calendar.getInstance();
				cDelivery.setTime(request.getDeliveryDate());
				Calendar cNow = Calendar.getInstance();

				// Compares calendar days, not instants: the same year and day of year count as due
				// today, whatever the time of day.
				if (!(cDelivery.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
						cDelivery.get(Calendar.DAY_OF_YEAR) == cNow.get(Calendar.DAY_OF_YEAR))) {

					// An earlier year, or the same year with an earlier day of year, means the
					// date has passed. For example, day 40 against today's day 41 gives red, and
					// later dates get a transparent strip.
					if (cDelivery.get(Calendar.YEAR) < cNow.get(Calendar.YEAR) ||
							(cDelivery.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
							cDelivery.get(Calendar.DAY_OF_YEAR) < cNow.get(Calendar.DAY_OF_YEAR))) {
						v.setBackgroundColor(activity.getResources().getColor(
								R.color.red_expired));
					} else {
						v.setBackgroundColor(activity.getResources().getColor(
								android.R.color.transparent));
					}

				} else {
					v.setBackgroundColor(activity.getResources().getColor(
							R.color.yellow_today));
				}
			} else {
				// A recycled row may still show another request's deadline colour.
				v.setBackgroundColor(activity.getResources().getColor(
						android.R.color.transparent));
			}
		}

		// Matches on the full serial string with equals, via List.contains.
		if (readRequests.contains(serial)) {
			tvTitle.setTypeface(null, Typeface.BOLD);
			tvState.setTypeface(null, Typeface.BOLD);
		} else {
			tvTitle.setTypeface(null, Typeface.NORMAL);
			tvState.setTypeface(null, Typeface.NORMAL);
		}

		// GONE rather than INVISIBLE, so the notes icon takes no space when a request has no
		// notes; getNotes must not return null.
		if (request.getNotes().size() > 0) {
			convertView.findViewById(R.id.iv_notes).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.iv_notes).setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
