/*
 * Tests ShowCerereDetailsActivity in its two modes. Opened from a row of MainActivity's list, it
 * shows the stored request's fields, history and notes and offers no add action. Opened with the
 * is_adding extra, its add action finishes it with RESULT_OK. The row path also checks that
 * tapping clears that request's entry in the saved updates.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnolor.rgitracker.util.RgiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class ShowCerereDetailsActivityTest extends AppTestBase {

	/**
	 * Reads a TextView's text by id; a wrong id or view type fails with an exception rather than
	 * an assertion.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rowTapShowsTheRequestAndClearsItsUpdateMark() throws Exception {
		trackCluj();
		// The update key is the request's serial, 12001_1234_2026, so it matches the Cluj request
		// tracked above.
		RgiUtils.saveUpdates(context, Collections.singletonList("12001_1234_2026"));
		MainActivity main = startMain();
		ListView list = main.findViewById(android.R.id.list);
		// performItemClick needs a view, so the adapter's own view for position 0 serves as the
		// tapped row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(RgiUtils.loadUpdates(context).isEmpty());

		// Robolectric does not launch started activities, so the recorded intent is turned into
		// the details activity by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ShowCerereDetailsActivity show = Robolectric.buildActivity(ShowCerereDetailsActivity.class, intent).setup().get();
		assertTrue(text(show, R.id.tv_nr_cerere).contains("1234"));
		assertEquals("Intabulare", text(show, R.id.tv_title));
		assertEquals("In lucru", text(show, R.id.tv_state));
		assertEquals("Popescu Ion", text(show, R.id.tv_owner));
		assertEquals("Cluj-Napoca", text(show, R.id.tv_bcpi));
		// Dates are expected in dd.MM.yyyy form.
		assertTrue(text(show, R.id.tv_reg_date).contains("01.12.2026"));
		assertTrue(text(show, R.id.tv_deadline).contains("22.12.2026"));
		ListView history = show.findViewById(R.id.lv_history);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("Registratura", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tv_action)).getText().toString());
		ListView notes = show.findViewById(R.id.lv_notes);
		assertEquals("Lipsa plan", ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.tv_note)).getText().toString());
		idle();
		// In viewing mode the toolbar is expected to have no add item; it is read after idle().
		assertNull(((Toolbar) show.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_add));
	}

	@Test
	public void addingModeConfirmsWithResultOk() throws Exception {
		// trackCluj is expected to return the request passed in as the cerere extra.
		Intent intent = new Intent(context, ShowCerereDetailsActivity.class)
				.putExtra("com.selnolor.rgitracker.cerere", trackCluj())
				.putExtra("com.selnolor.rgitracker.is_adding", true);
		ShowCerereDetailsActivity show = Robolectric.buildActivity(ShowCerereDetailsActivity.class, intent).setup().get();
		idle();
		assertNotNull(((Toolbar) show.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_add));
		// clickMenuItem dispatches the item to the activity's menu handling without a real toolbar
		// tap.
		shadowOf(show).clickMenuItem(R.id.action_add);
		assertTrue(show.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
	}
}
