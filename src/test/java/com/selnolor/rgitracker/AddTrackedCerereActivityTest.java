/*
 * Drives the add screen end to end: it fills the spinners and text fields, runs the search against
 * the local test server and checks what follows. The first test carries a found request through
 * the details screen's add action back to the main list and the store. The second checks that an
 * empty number opens no dialog, and that unknown or out-of-range numbers show the not-found
 * message without opening the details screen.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selnolor.rgitracker.db.RequestStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddTrackedCerereActivityTest extends AppTestBase {

	/**
	 * Selects the entry whose item equals the text, then idles the main looper so listeners
	 * reacting to the selection have run before the next choice. Throws an AssertionError naming
	 * the text when no entry matches.
	 */
	private static void choose(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(text)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(text);
	}

	private AddTrackedCerereActivity fillForm(Intent start, String number) {
		// setup takes the activity through create, start and resume, so its views and spinners
		// exist before they are filled.
		AddTrackedCerereActivity add = Robolectric.buildActivity(AddTrackedCerereActivity.class, start).setup().get();
		choose((Spinner) add.findViewById(R.id.sp_ocpi), "Cluj");
		choose((Spinner) add.findViewById(R.id.sp_bcpi), "Cluj-Napoca");
		choose((Spinner) add.findViewById(R.id.sp_years), "2026");
		((EditText) add.findViewById(R.id.et_number_rgi)).setText(number);
		((EditText) add.findViewById(R.id.et_owner)).setText("Popescu Ion");
		return add;
	}

	/** Waits past the progress dialog for a message dialog other than the given one; its text. */
	private static String nextMessage(AlertDialog previous) throws Exception {
		// The reference comparison skips a dialog already on screen. With null, any non-progress
		// dialog counts. The instanceof check skips the progress dialog shown while the search
		// runs.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void searchConfirmAndStoreANewRequest() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.bt_add).performClick();
		Intent addIntent = shadowOf(main).getNextStartedActivity();
		AddTrackedCerereActivity add = fillForm(addIntent, "1234");
		// Position 0 of the office spinner still holds the placeholder after a real office is
		// chosen.
		assertEquals("Alegeti BCPI", ((Spinner) add.findViewById(R.id.sp_bcpi)).getItemAtPosition(0));

		shadowOf(add).clickMenuItem(R.id.action_search);
		// A one-element array lets the lambda store the started intent, since a lambda may only
		// capture effectively final locals.
		Intent[] details = new Intent[1];
		waitFor(() -> (details[0] = shadowOf(add).getNextStartedActivity()) != null);
		assertTrue(details[0].getBooleanExtra("com.selnolor.rgitracker.is_adding", false));
		// The chosen office's position, 1, is remembered under addrgi_bcpi in the prefs_add_rgi
		// preferences.
		assertEquals(1, add.getSharedPreferences("prefs_add_rgi", 0).getInt("addrgi_bcpi", 0));

		ShowCerereDetailsActivity show = Robolectric.buildActivity(ShowCerereDetailsActivity.class, details[0]).setup().get();
		shadowOf(show).clickMenuItem(R.id.action_add);
		// Results are not passed between separately built activities here, so the details result
		// is handed to the add screen by hand. The main screen then receives RESULT_OK from the
		// add screen in the same way.
		shadowOf(add).receiveResult(details[0], shadowOf(show).getResultCode(), null);
		assertTrue(add.isFinishing());
		shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
		idle();

		// The serial joins office, number and year: 12001, 1234 and 2026 give "12001_1234_2026".
		assertEquals("12001_1234_2026", RequestStore.getInstance(context).getActive().get(0).getSerial());
		assertEquals(1, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void incompleteFormDoesNothingAndUnknownOrOverlongNumberIsReported() throws Exception {
		AddTrackedCerereActivity add = fillForm(new Intent(), "");
		shadowOf(add).clickMenuItem(R.id.action_search);
		idle();
		// An empty number makes the search do nothing visible, so not even a dialog appears.
		assertNull(ShadowAlertDialog.getLatestDialog());

		((EditText) add.findViewById(R.id.et_number_rgi)).setText("4321");
		shadowOf(add).clickMenuItem(R.id.action_search);
		// nextMessage(null) accepts the first message dialog shown after the progress dialog.
		assertEquals(context.getString(R.string.msg_rgi_notfound), nextMessage(null));
		assertNull(shadowOf(add).getNextStartedActivity());

		// a number past int range is not found either, and the screen stays
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.et_number_rgi)).setText("99999999999");
		// 99999999999 exceeds 2147483647, the largest int, yet the screen answers with the same
		// not-found message.
		shadowOf(add).clickMenuItem(R.id.action_search);
		assertEquals(context.getString(R.string.msg_rgi_notfound), nextMessage(notFound));
	}
}
