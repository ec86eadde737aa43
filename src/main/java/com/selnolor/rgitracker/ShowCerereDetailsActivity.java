/*
 * Shows one tracked request in detail. It takes the TrackedItem from the launching intent, parses
 * its stored status page into a TrackedItemDetail, fills the header views and gives the history
 * and note lists their adapters. When started in adding mode, the menu offers an add action that
 * returns RESULT_OK to the caller and closes the screen. A page that fails to parse ends the
 * screen with a toast instead.
 */
package com.selnolor.rgitracker;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selnolor.rgitracker.adapter.HistoryListAdapter;
import com.selnolor.rgitracker.adapter.NoteListAdapter;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.util.HtmlParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Shows a request with its history and notes. When adding (extra is_adding), its action confirms
 * the request with RESULT_OK.
 */
public class ShowCerereDetailsActivity extends AppCompatActivity
{
	/**
	 * Set in onCreate, before the options menu is built, so onCreateOptionsMenu can decide whether
	 * to inflate the add action.
	 */
	private boolean isAdding;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_cerere_details);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		isAdding = getIntent().getBooleanExtra("com.selnolor.rgitracker.is_adding", false);
		TrackedItem item = (TrackedItem) getIntent().getSerializableExtra("com.selnolor.rgitracker.cerere");
		TrackedItemDetail detail;
		try {
			// parseDetail also writes the parsed state onto item, so the passed item ends up with
			// its status set as well.
			detail = HtmlParser.parseDetail(item);
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.msg_err_parsing_html, Toast.LENGTH_LONG).show();
			// finish only schedules the close, so the return is what stops the rest of onCreate
			// from running without a parsed detail.
			finish();
			return;
		}

		// Dates show as day.month.year. A request without a deadline shows "-" rather than a
		// formatted date.
		DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		// The office name is looked up by the number before the first underscore of the serial:
		// "12001_1234_2026" gives 12001.
		String serial = detail.getSerial();
		((TextView) findViewById(R.id.tv_nr_cerere)).setText("Cererea nr. " + detail.getRequestNumber());
		((TextView) findViewById(R.id.tv_title)).setText(detail.getCategory());
		((TextView) findViewById(R.id.tv_state)).setText(detail.getStatus());
		((TextView) findViewById(R.id.tv_owner)).setText(detail.getOwner());
		((TextView) findViewById(R.id.tv_bcpi)).setText(MainActivity.loadBcpiNames(getResources())
				.get(Integer.parseInt(serial.substring(0, serial.indexOf("_")))));
		((TextView) findViewById(R.id.tv_reg_date)).setText("Inregistrata: " + sdf.format(detail.getReceivedDate()));
		((TextView) findViewById(R.id.tv_deadline)).setText("Termen: "
				+ (detail.getDeliveryDate() == null ? "-" : sdf.format(detail.getDeliveryDate())));
		((TextView) findViewById(R.id.tv_last_update)).setText(getString(R.string.txt_verificare)
				+ DateUtils.formatDateTime(this, detail.getLastCheck().getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

		((ListView) findViewById(R.id.lv_history)).setAdapter(new HistoryListAdapter(this, detail.getHistory()));
		((ListView) findViewById(R.id.lv_notes)).setAdapter(new NoteListAdapter(this, detail.getNotes()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isAdding)
		{
			getMenuInflater().inflate(R.menu.menu_show_cerere, menu);
		}
		// Returning true still displays the menu. Outside adding mode it stays empty, so
		// action_add can only be chosen while adding.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_add)
		{
			// The caller reads RESULT_OK as the user's confirmation to store the request. Other
			// items, such as Up, fall through to the superclass.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
