/*
 * Tests how settings drive scheduled work: choosing a new sync frequency replaces the delayed
 * check's input, and the refresh-on-startup preference makes MainActivity enqueue a
 * StatusCheckWorker. The settings screen is built from the intent that MainActivity's menu starts,
 * since Robolectric only records that intent.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.selnolor.rgitracker.service.StatusCheckWorker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

	@Test
	public void changedFrequencyReplacesTheDelayedCheck() throws Exception {
		MainActivity main = startMain();
		// A fresh start is expected to schedule the delayed check with frequency 180 under the
		// syncfreq input key.
		assertEquals("180", workSpec("rgitracker.delay.check").input.getString("com.selnolor.rgitracker.syncfreq"));
		openList(main, R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		ListPreference frequency = (ListPreference) settings.findPreference(context.getString(R.string.prefkey_sync_frequency));
		CharSequence[] values = frequency.getEntryValues();
		// The last choice, -1, is the value that StatusCheckWorkerTest shows cancelling the
		// periodic check.
		assertEquals("-1", values[values.length - 1]);
		// what the list dialog does with the user's choice
		if (frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "60")) {
			// The value is set only if the listener accepts it; the listener is what is expected
			// to reschedule the delayed check with 60.
			frequency.setValue("60");
		}
		assertEquals("60", workSpec("rgitracker.delay.check").input.getString("com.selnolor.rgitracker.syncfreq"));
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(R.string.prefkey_sync_frequency), null));
	}

	@Test
	public void refreshOnStartupRefreshesTheFirstActiveList() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("navigation_drawer_learned", true)
				.putBoolean(context.getString(R.string.prefkey_refresh_startup), true).commit();
		startMain();
		// WorkManager tags every request with its worker's class name, so this finds any
		// StatusCheckWorker the start enqueued.
		assertFalse(WorkManager.getInstance().getWorkInfosByTag(StatusCheckWorker.class.getName()).get().isEmpty());
	}
}
