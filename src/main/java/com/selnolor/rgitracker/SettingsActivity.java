/*
 * Builds the settings screen from the preferences resource and hooks the sync frequency entry, so
 * that each new value reschedules the delayed background check before the value is saved.
 */
package com.selnolor.rgitracker;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selnolor.rgitracker.util.RgiUtils;

/**
 * The preferences read through PreferenceManager's default preferences; a changed sync frequency
 * reschedules the background check.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Returning true lets the preference store the new value. The listener passes the value on
		// as a String, so this entry must hold string values.
		findPreference(getString(R.string.prefkey_sync_frequency)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						RgiUtils.scheduleDelayedCheck(SettingsActivity.this, (String) newValue);
						return true;
					}
				});
	}
}
