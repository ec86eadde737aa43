/*
 * Lets the user pick an OCPI, a BCPI, a year, an RGI number and an owner name, searches the server
 * for that request, and hands the parsed reply to the details screen before storing it. The inputs
 * unlock in sequence: an OCPI fills and enables the BCPI spinner, a BCPI enables the year spinner,
 * a year enables the number field, and editing the number enables the owner field. Starting a
 * search copies the form into the search fields, which the background task reads back once the
 * server replies. Earlier choices live in the "prefs_add_rgi" preferences and are restored on the
 * next visit.
 */
package com.selnolor.rgitracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selnolor.rgitracker.model.Bcpi;
import com.selnolor.rgitracker.model.Ocpi;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.net.Result;
import com.selnolor.rgitracker.net.ServerRequest;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.util.Dialogs;
import com.selnolor.rgitracker.util.HtmlParser;
import com.selnolor.rgitracker.util.ResourceLoader;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public class AddTrackedCerereActivity extends AppCompatActivity
{

	/**
	 * OCPI spinner positions index this list directly, so the entry at 0 backs the position that
	 * isFormComplete and the listeners treat as no choice.
	 */
	private List<Ocpi> regions;
	private Spinner ocpiSpinner;
	private Spinner bcpiSpinner;
	private Spinner yearSpinner;
	private EditText rgiNumberField;
	private EditText ownerField;
	private ProgressDialog progressDialog;
	/**
	 * Built from the last successful search and inserted by onActivityResult once the details
	 * screen answers RESULT_OK.
	 */
	private TrackedItem trackedCerere;

	// search ingredients
	private String rgiNumber;
	/**
	 * These four are written just before SearchTask starts and read back in showResult to build
	 * the serial and the TrackedItem, so a later search overwrites them.
	 */
	private int bcpiCode;
	private int year;
	private String owner;

	/**
	 * Position 0 of the OCPI and BCPI spinners counts as no choice; the year spinner is not
	 * checked because every one of its positions holds a real year.
	 */
	private boolean isFormComplete()
	{
		return ocpiSpinner.getSelectedItemPosition() != 0
				&& bcpiSpinner.getSelectedItemPosition() != 0
				&& !TextUtils.isEmpty(rgiNumberField.getText().toString())
				&& !TextUtils.isEmpty(ownerField.getText().toString());
	}

	/**
	 * Any real BCPI enables the year spinner and restores its saved position; the placeholder
	 * disables both the year spinner and the owner field.
	 */
	private AdapterView.OnItemSelectedListener bcpiSelectedListener =
			new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					if (i != 0)
					{
						yearSpinner.setEnabled(true);
						SharedPreferences sp = getSharedPreferences("prefs_add_rgi", MODE_PRIVATE);
						// The saved value is a position, so it names a year counted back from the
						// current one; false asks for no selection animation.
						yearSpinner.setSelection(sp.getInt("addrgi_year", 0), false);
					}
					else
					{
						yearSpinner.setEnabled(false);
						ownerField.setEnabled(false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			};

	/**
	 * Stores spinner positions rather than ids, and commit writes synchronously; it runs only
	 * after a reply parses, so failed searches keep the previous choices.
	 */
	private void saveSearchPreferences()
	{
		SharedPreferences sp = getSharedPreferences("prefs_add_rgi", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("addrgi_ocpi", ocpiSpinner.getSelectedItemPosition());
		e.putInt("addrgi_bcpi", bcpiSpinner.getSelectedItemPosition());
		e.putInt("addrgi_year", yearSpinner.getSelectedItemPosition());
		e.putString("addrgi_name", ownerField.getText().toString());
		e.commit();
	}

	private void setupYearSpinner()
	{
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// years offered go back to 1990
		int len = currentYear - 1990 + 1;
		String[] years = new String[len];

		for (int i = 0; i < len; i++)
		{
			years[i] = "" + (currentYear - i);
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, years);
		yearSpinner.setAdapter(spinnerArrayAdapter);
		yearSpinner.setOnItemSelectedListener(yearSelectedListener);
	}

	private void showProgressDialog()
	{
		progressDialog = new ProgressDialog(this);

		progressDialog.setTitle(getString(R.string.title_waiting));
		progressDialog.setMessage(getString(R.string.msg_searching));
		// Not cancelable, so the form stays blocked until showResult calls dismissProgressDialog.
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	private void dismissProgressDialog()
	{
		// The null and showing checks make a second call do nothing.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1109: the details screen confirmed adding the request
		if (requestCode == 1109 && resultCode == RESULT_OK) {
			RequestStore store = RequestStore.getInstance(this);
			// insert reports failure as -1; on success the caller gets RESULT_OK and this screen
			// closes, on failure it stays open with the form intact.
			long inserted = store.insert(trackedCerere);

			if (-1L != inserted) {
				setResult(RESULT_OK);
				finish();
			}
			else {
				Toast.makeText(this, R.string.msg_err_add_db, Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tracked_cerere);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_activity_add_tracked_cerere));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final SharedPreferences sp = getSharedPreferences("prefs_add_rgi", MODE_PRIVATE);

		regions = ResourceLoader.loadOcpiList(getResources());

		ocpiSpinner = findViewById(R.id.sp_ocpi);
		bcpiSpinner = findViewById(R.id.sp_bcpi);
		yearSpinner = findViewById(R.id.sp_years);
		rgiNumberField = findViewById(R.id.et_number_rgi);
		ownerField = findViewById(R.id.et_owner);
		// Prefills the owner name saved by the last successful search.
		ownerField.setText(sp.getString("addrgi_name", ""));

		bcpiSpinner.setOnItemSelectedListener(bcpiSelectedListener);
		setupYearSpinner();

		// Names are copied in list order so spinner position i matches regions.get(i).
		String[] ocpis = new String[regions.size()];
		int i = 0;
		for (Ocpi ocpi : regions)
		{
			ocpis[i++] = ocpi.getName();
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, ocpis);
		ocpiSpinner.setAdapter(spinnerArrayAdapter);

		ocpiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				if (i != 0)
				{
					List<Bcpi> bcpis = regions.get(i).getBcpis();
					String[] list = new String[bcpis.size()];
					int i1 = 0;
					for (Bcpi b : bcpis)
					{
						list[i1++] = b.getName();
					}

					ArrayAdapter<String> bcpiAdapter = new ArrayAdapter<String>(AddTrackedCerereActivity.this,
							android.R.layout.simple_spinner_dropdown_item, list);

					bcpiSpinner.setEnabled(true);
					bcpiSpinner.setAdapter(bcpiAdapter);

					// The saved BCPI position is reused only when this OCPI is the saved one,
					// since each OCPI has its own BCPI list; any other OCPI resets to the
					// placeholder.
					if (i != sp.getInt("addrgi_ocpi", 0))
					{
						bcpiSpinner.setSelection(0, false);
					}
					else
					{
						bcpiSpinner.setSelection(sp.getInt("addrgi_bcpi", 0), false);
					}
				}
				else
				{
					bcpiSpinner.setEnabled(false);
					yearSpinner.setEnabled(false);
					ownerField.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }
		});

		// Selecting the saved OCPI runs the listener above, which in turn restores the BCPI and
		// then the year through their listeners.
		ocpiSpinner.setSelection(sp.getInt("addrgi_ocpi", 0));
	}

	private AdapterView.OnItemSelectedListener yearSelectedListener =
			new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					// The owner field becomes editable only after the number field is edited.
					rgiNumberField.setEnabled(true);
					rgiNumberField.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) { }

						@Override
						public void afterTextChanged(Editable editable)
						{
							ownerField.setEnabled(true);
						}
					});
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { }
			};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search_cerere, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_search)
		{
			// With an incomplete form nothing happens, but the item is still reported as handled.
			if (isFormComplete())
			{
				showProgressDialog();

				Ocpi selectedOcpi = regions.get(ocpiSpinner.getSelectedItemPosition());
				// The BCPI position indexes the chosen OCPI's own list, matching the adapter built
				// in the OCPI listener.
				bcpiCode = selectedOcpi.getBcpis()
						.get(bcpiSpinner.getSelectedItemPosition())
						.getId();
				rgiNumber = rgiNumberField.getText().toString();
				year = Integer.parseInt(yearSpinner.getSelectedItem().toString());
				owner = ownerField.getText().toString();

				// Example: OCPI id 3, BCPI id 12, year Y and number "345" give
				// "o=3&b=12&y=Y&a=345".
				String queryString = "o=" + selectedOcpi.getId()
						+ "&b=" + bcpiCode + "&y=" + year
						+ "&a=" + rgiNumber;
				new SearchTask().execute(queryString);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the server fetch off the UI thread and handles the reply on it, reading the activity's
	 * search fields set before execute.
	 */
	class SearchTask extends AsyncTask<String, Void, Result>
	{
		private String query = null;

		@Override
		protected Result doInBackground(String... query)
		{
			return fetchResult(query);
		}

		@Override
		protected void onPostExecute(Result data)
		{
			showResult(data);
		}

		protected Result fetchResult(String... query)
		{
			// Kept so the raw query is stored on the TrackedItem built in showResult.
			this.query = query[0];
			return new ServerRequest().fetch(this.query);
		}

		protected void showResult(Result data)
		{
			dismissProgressDialog();

			if (data.getStatus() == Result.ResultStatus.RES_OK)
			{
				String html = (String) data.getData();
				// With the example above the serial is "12_345_Y".
				String serial = bcpiCode + "_" + rgiNumber
						+ "_" + year;
				TrackedItemDetail details = null;
				try {
					trackedCerere = new TrackedItem(owner, serial, query,
							Integer.parseInt(rgiNumber), new Date(System.currentTimeMillis()),
							false, html);
					details = HtmlParser.parseDetail(trackedCerere);
				}
				// An RGI number past int range can't be a stored request number: reported as not found.
				catch (NoSuchElementException | NumberFormatException e) {
					e.printStackTrace();
					Dialogs.showMessage(AddTrackedCerereActivity.this, getString(R.string.msg_rgi_notfound));
					return;
				} catch (ParseException e) {
					// A ParseException leaves details null, which falls through to the
					// parsing-error toast below.
					e.printStackTrace();
				}

				if (details != null)
				{
					saveSearchPreferences();

					Intent intent = new Intent(AddTrackedCerereActivity.this, ShowCerereDetailsActivity.class);
					intent.putExtra("com.selnolor.rgitracker.is_adding", true);
					intent.putExtra("com.selnolor.rgitracker.cerere", trackedCerere);
					// Request code 1109 ties the details screen's answer to onActivityResult.
					startActivityForResult(intent, 1109);
				}
				else
				{
					Toast.makeText(AddTrackedCerereActivity.this, R.string.msg_err_parsing_html,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Any status other than RES_OK is reported as a connection error.
				Dialogs.showMessage(AddTrackedCerereActivity.this, getString(R.string.msg_err_connection));
			}
		}
	}
}
