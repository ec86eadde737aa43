/*
 * Robolectric tests that start MainActivity through the inherited startMain helper and check what
 * its navigation drawer entries lead to. The cases cover the first-start drawer and list, the
 * update badges, CSV export with and without storage permission, the about and privacy screens,
 * and the share and rate intents. Each test drives the UI through openList with a menu id, then
 * reads the outcome from views, shared preferences, WorkManager, Robolectric's latest toast or
 * dialog, or the next started activity. Request fixtures such as trackCluj and trackArad come from
 * AppTestBase and are added before the action that reads them.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.selnolor.rgitracker.util.RgiUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartShowsActiveListOpensDrawerAndSchedulesCheck() throws Exception {
		trackCluj();
		MainActivity activity = startMain();

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// Closing and reopening the drawer without animation is the user interaction after which
		// navigation_drawer_learned is expected to be stored as true.
		drawer.closeDrawer(GravityCompat.START, false);
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("navigation_drawer_learned", false));
		NavigationView nav = activity.findViewById(R.id.navigation_drawer);
		// The current-trackings entry being checked means the active list is the screen shown by
		// default.
		assertTrue(nav.getMenu().findItem(R.id.menu_curr_trackings).isChecked());
		ListView list = activity.findViewById(android.R.id.list);
		// One row, the single request added by trackCluj.
		assertEquals(1, list.getAdapter().getCount());

		// get() blocks on the ListenableFuture, and index 0 relies on the first start having
		// enqueued exactly this unique work.
		List<WorkInfo> delayed = WorkManager.getInstance().getWorkInfosForUniqueWork("rgitracker.delay.check").get();
		assertEquals(WorkInfo.State.ENQUEUED, delayed.get(0).getState());
	}

	@Test
	public void storedCountsShowBadgesUntilTheListIsOpened() {
		// With the drawer already marked as learned, the drawer is still expected to be open once
		// unresolved and resolved counts are stored before start.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
		RgiUtils.setUnresolvedCount(context, 2);
		RgiUtils.setResolvedCount(context, 1);
		MainActivity activity = startMain();

		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		NavigationView nav = activity.findViewById(R.id.navigation_drawer);
		TextView active = nav.getMenu().findItem(R.id.menu_curr_trackings).getActionView().findViewById(R.id.tv_updates_count);
		TextView resolved = nav.getMenu().findItem(R.id.menu_resolved).getActionView().findViewById(R.id.tv_updates_count);
		assertEquals(View.VISIBLE, active.getVisibility());
		// Badge text takes the plural for 2, "2 noutati", and the singular for 1, "1 noutate".
		assertEquals("2 noutati", active.getText().toString());
		assertEquals("1 noutate", resolved.getText().toString());

		// Opening the resolved list is expected to hide only its own badge and reset only the
		// resolved count to 0, leaving the unresolved count of 2.
		openList(activity, R.id.menu_resolved);
		assertEquals(View.GONE, resolved.getVisibility());
		assertEquals(0, RgiUtils.getResolvedCount(context));
		assertEquals(2, RgiUtils.getUnresolvedCount(context));
	}

	@Test
	public void exportWritesEveryRequestToDownloads() throws Exception {
		// With the permission granted up front, export goes straight to its filename dialog; the
		// refused path is covered by the next test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = startMain();
		openList(activity, R.id.menu_export);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is tracked yet, so confirming is expected to end with the no-data toast rather
		// than a file.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(context.getString(R.string.txt_export_no_data), ShadowToast.getTextOfLatestToast());

		trackCluj();
		trackArad();
		openList(activity, R.id.menu_export);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_filename)).setText("cereri");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cereri.csv");
		List<String> lines = Files.readAllLines(file.toPath());
		// A header line plus one line per tracked request: 1 + 2 = 3.
		assertEquals(3, lines.size());
		assertEquals("Numar_RGI, BCPI, Titlu, Stare, Proprietar, Ultima_Verificare, Ridicata", lines.get(0));
		// [^,]+ accepts any check time in the Ultima_Verificare column, so the exact time needn't
		// be known, and (?s) lets .* cross the joined line breaks; the Cluj row must end its fixed
		// columns with Nu.
		assertTrue(lines.get(1) + lines.get(2), String.join("\n", lines).matches(
				"(?s).*\n1234,Cluj-Napoca,Intabulare,In lucru,Popescu Ion,[^,]+,Nu.*"));
		assertTrue(String.join("\n", lines).contains("77,Arad,Dezmembrare,Solutionat,Ardelean Ana,"));
		// The toast is expected to name the written file, so only its ending is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("cereri.csv"));
	}

	@Test
	public void exportWithoutStoragePermissionIsRefused() {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_export);
		// Without a grant, export is expected to request WRITE_EXTERNAL_STORAGE; the test then
		// answers that request itself as denied, using 1100 as the request code the activity
		// handles.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(context.getString(R.string.msg_write_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionAndThisYear() {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_about);
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals("Versiunea 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.tv_copyright_ab)).getText().toString().contains(year));
	}

	@Test
	public void privacyShowsTheTextVersionAndCopyright() {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_privacy);
		assertEquals(context.getString(R.string.txt_privacy), ((TextView) activity.findViewById(R.id.tv_privacy)).getText().toString());
		assertEquals("Versiunea 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
		assertFalse(((TextView) activity.findViewById(R.id.tv_copyright)).getText().toString().isEmpty());
	}

	@Test
	public void shareStartsAChooserWithTheTextIntent() {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_share);
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
		// the next one started.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is expected to end with the app's store details path.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.selnolor.rgitracker"));
	}

	@Test
	public void rateOpensTheMarketPage() {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_rate);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.selnolor.rgitracker", market.getDataString());

		// with no app store on the device the app says so and goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw when no activity resolves the intent,
		// which is the case that is expected to produce the no-market toast.
		openList(activity, R.id.menu_rate);
		assertEquals(context.getString(R.string.msg_err_no_market), ShadowToast.getTextOfLatestToast());
	}
}
