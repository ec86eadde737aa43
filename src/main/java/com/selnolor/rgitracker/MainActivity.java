/*
 * Hosts the navigation drawer, swaps the content container between three request-list fragments
 * and the about and privacy pages, and launches export, share, settings and rating from the same
 * menu. On first launch it opens the drawer, shows the current list and schedules a delayed check
 * at the saved sync frequency; later launches open the drawer with update badges when stored
 * resolved or unresolved counts are non-zero, and otherwise show the current list. Opening a list
 * clears its badge and zeroes its stored count. It also opens the RequestStore in onCreate and
 * closes it in onDestroy, and keeps a static BCPI id-to-name map.
 */
package com.selnolor.rgitracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.fragment.AboutFragment;
import com.selnolor.rgitracker.fragment.CereriFragment;
import com.selnolor.rgitracker.fragment.PrivacyFragment;
import com.selnolor.rgitracker.util.Dialogs;
import com.selnolor.rgitracker.util.ResourceLoader;
import com.selnolor.rgitracker.util.RgiUtils;

import java.util.Map;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, CereriFragment.CereriFragmentListener
{
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	private RequestStore database;

	/**
	 * Shared across instances; loadBcpiNames fills it lazily, while onCreate always reloads it.
	 */
	private static Map<Integer, String> bcpiNames;
	/**
	 * Saved in onSaveInstanceState and re-checked by setupDrawer; set on every drawer selection,
	 * including ones that only launch another screen.
	 */
	private int selectedMenuId = R.id.menu_curr_trackings;

	/**
	 * Mirrors the "navigation_drawer_learned" preference; DrawerToggle sets it on the first drawer
	 * open.
	 */
	private boolean drawerLearned;
	/**
	 * Set in setupDrawer only when no badges are shown; the current-list branch passes it on once
	 * and then clears it.
	 */
	private boolean refreshOnStartup;

	/**
	 * Static and public so callers can resolve BCPI names without an activity; every call after
	 * the first load returns the same map.
	 */
	public static Map<Integer, String> loadBcpiNames(Resources resources)
	{
		if (bcpiNames == null)
		{
			bcpiNames = ResourceLoader.loadBcpiMap(resources);
		}

		return bcpiNames;
	}

	private void setupDrawer(Bundle savedInstanceState, Toolbar toolbar)
	{
		navigationView = findViewById(R.id.navigation_drawer);
		navigationView.setNavigationItemSelectedListener(this);

		// Load from shared prefs whether to show drawer
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		drawerLearned = sharedPreferences.getBoolean("navigation_drawer_learned", false);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);

		if (savedInstanceState != null)
		{
			// Only the checked state is restored here; no fragment transaction runs on this path.
			selectedMenuId = savedInstanceState.getInt("selected_navigation_drawer_position");
			navigationView.getMenu().findItem(selectedMenuId).setChecked(true);
		}
		else {
			// select the first item in the list
			if (!drawerLearned) {
				// Goes through the navigation listener, so onNavigationItemSelected builds the
				// current-list fragment.
				navigationView.getMenu().performIdentifierAction(R.id.menu_curr_trackings, 0);
				drawerLayout.openDrawer(navigationView);
				String frequency = PreferenceManager.getDefaultSharedPreferences(this)
						.getString(getString(R.string.prefkey_sync_frequency), "180");
				RgiUtils.scheduleDelayedCheck(this, frequency);
			}
			else {
				// When badges are shown no item is selected, leaving the user to choose from the
				// open drawer.
				if (!showUpdateBadges()) {
					// select the first item if we don't have updates in this case
					// otherwise skip selecting the menu item
					refreshOnStartup = sharedPreferences
							.getBoolean(getString(R.string.prefkey_refresh_startup), false);
					navigationView.getMenu().performIdentifierAction(R.id.menu_curr_trackings, 0);
				}
			}
		}

		// Posted so syncState runs after layout has settled the drawer's open state, keeping the
		// toggle icon in step with it.
		drawerLayout.post(
				new Runnable() {
					@Override
					public void run() {
						drawerToggle.syncState();
					}
				});
	}

	private void showExportDialog()
	{
		View exportView = getLayoutInflater().inflate(R.layout.dialog_get_filename, null);
		final EditText filenameField = exportView.findViewById(R.id.et_filename);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(exportView)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String filename = filenameField.getText().toString();
						dialogInterface.dismiss();
						// Exports every stored request to the name typed in the dialog.
						RgiUtils.exportToCsv(MainActivity.this, filename, database.getAll());
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});

		builder.create().show();
	}

	/**
	 * Returns false without touching the drawer when both counts are zero; otherwise opens the
	 * drawer, badges each list whose count is positive, and returns true. Example: resolved 2 and
	 * unresolved 0 badge only the resolved item.
	 */
	private boolean showUpdateBadges() {
		int resolvedCount = RgiUtils.getResolvedCount(this);
		int unresolvedCount = RgiUtils.getUnresolvedCount(this);

		if (resolvedCount > 0 || unresolvedCount > 0) {
			drawerLayout.openDrawer(navigationView);
		}
		else {
			return false;
		}

		if (unresolvedCount > 0) {
			MenuItem unresolvedMenu = navigationView.getMenu().findItem(R.id.menu_curr_trackings);
			View actionLayout = unresolvedMenu.getActionView();
			TextView updateTv = actionLayout.findViewById(R.id.tv_updates_count);
			updateTv.setVisibility(View.VISIBLE);
			// The count is passed twice: once to choose the plural form and once as the format
			// argument.
			updateTv.setText(getResources().getQuantityString(R.plurals.updates,
					unresolvedCount, unresolvedCount));
		}

		if (resolvedCount > 0) {
			MenuItem resolvedMenu = navigationView.getMenu().findItem(R.id.menu_resolved);
			View actionLayout = resolvedMenu.getActionView();
			TextView updateTv = actionLayout.findViewById(R.id.tv_updates_count);
			updateTv.setVisibility(View.VISIBLE);
			updateTv.setText(getResources().getQuantityString(R.plurals.updates,
					resolvedCount, resolvedCount));
		}

		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		Fragment fragment = null;
		// Set before the switch, so export, share, settings and rate also change the saved id
		// although no fragment replaces the content.
		selectedMenuId = item.getItemId();

		switch (item.getItemId())
		{
			case R.id.menu_export:
				// Below M the permission is granted at install; from M it is requested at runtime
				// with code 1100, answered in onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						// When the system asks for a rationale, the request runs only after the
						// user confirms the explanation.
						if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							Dialogs.showConfirm(this, getString(R.string.msg_reason_write_disk),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											MainActivity.this.requestPermissions(
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													1100);
										}
									});
						} else {
							requestPermissions(
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									1100);
						}
					} else {
						showExportDialog();
					}
				}
				else
				{
					showExportDialog();
				}

				break;

			case R.id.menu_curr_trackings:
				item.setChecked(true);
				Bundle args = new Bundle();
				// Values 1, 2 and 3 tell CereriFragment which list to show; only the current list
				// may receive a true should_update.
				args.putInt("show_action_button", 1);
				args.putBoolean("should_update", refreshOnStartup);
				fragment = CereriFragment.newInstance(args);
				fragment.setHasOptionsMenu(true);
				// Cleared after one use so later visits to this list don't trigger the startup
				// refresh again.
				refreshOnStartup = false;

				View actionLayout = MenuItemCompat.getActionView(item);
				View updatesCount = actionLayout.findViewById(R.id.tv_updates_count);
				// Zeroing the stored count along with hiding the badge keeps showUpdateBadges from
				// showing it again on the next launch.
				if (updatesCount != null &&
						updatesCount.getVisibility() == View.VISIBLE) {
					updatesCount.setVisibility(View.GONE);
					RgiUtils.setUnresolvedCount(this, 0); // reset notifications count
				}
				break;

			case R.id.menu_resolved:
				item.setChecked(true);
				args = new Bundle();
				args.putInt("show_action_button", 2);
				args.putBoolean("should_update", false);
				fragment = CereriFragment.newInstance(args);
				fragment.setHasOptionsMenu(true);

				actionLayout = MenuItemCompat.getActionView(item);
				updatesCount = actionLayout.findViewById(R.id.tv_updates_count);
				if (updatesCount != null &&
						updatesCount.getVisibility() == View.VISIBLE) {
					updatesCount.setVisibility(View.GONE);
					RgiUtils.setResolvedCount(this, 0); // reset notifications count
				}
				break;

			case R.id.menu_retrieved:
				item.setChecked(true);
				args = new Bundle();
				args.putInt("show_action_button", 3);
				args.putBoolean("should_update", false);
				fragment = CereriFragment.newInstance(args);
				fragment.setHasOptionsMenu(true);
				break;

			case R.id.menu_about:
				item.setChecked(true);
				fragment = new AboutFragment();
				break;

			case R.id.menu_privacy:
				item.setChecked(true);
				fragment = new PrivacyFragment();
				break;

			case R.id.menu_share: {
				item.setChecked(true);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "RGI Tracker");

				Uri playStoreAddress = Uri.parse(
						"https://play.google.com/store/apps/details?id=" +
								getPackageName());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.msg_share_app) + playStoreAddress);
				Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.title_choose_sharing));
				startActivity(chooserIntent);
				break;
			}

			case R.id.menu_settings: {
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			}

			case R.id.menu_rate:
				Intent marketIntent = new Intent();
				marketIntent.setAction(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
				// Without an app handling market links, ActivityNotFoundException is caught and a
				// toast shown instead.
				try {
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.msg_err_no_market, Toast.LENGTH_LONG).show();
				}
				break;
		}

		if (drawerLayout != null) {
			drawerLayout.closeDrawer(navigationView);
		}


		// Only the lists, about and privacy produce a fragment, so the title changes only for
		// those.
		if (fragment != null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);

			transaction.replace(R.id.container, fragment)
					.commit();
			setTitle(item.getTitle());
		}

		return true;
	}

	@Override
	public void onDataChanged() {
		// When the counts still call for badges, the badges are shown and the status bar
		// notification with id 1109 is removed.
		if (showUpdateBadges()) {
			NotificationManager manager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.cancel(1109);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer before it can leave the activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's icon and state matched to the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		RgiUtils.loadVersionName(this);
		database = RequestStore.getInstance(this);
		bcpiNames = ResourceLoader.loadBcpiMap(getResources());
		setupDrawer(savedInstanceState, toolbar);

		RgiUtils.createNotificationChannel(this);
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (R.id.home == itemId)
		{
			return drawerToggle.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1100) {
			// An empty result array, as from an interrupted request, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showExportDialog();
			}
			else {
				Toast.makeText(this, getString(R.string.msg_write_denied), Toast.LENGTH_LONG).show();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back by setupDrawer when the activity is recreated.
		outState.putInt("selected_navigation_drawer_position", selectedMenuId);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Routes every title, including those set in onNavigationItemSelected, to the toolbar
		// installed as the support action bar.
		getSupportActionBar().setTitle(title);
	}

	private class DrawerToggle extends ActionBarDrawerToggle
	{

		public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
		{
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
					closeDrawerContentDescRes);
		}

		/**
		 * The first open persists the learned flag with commit, so the next launch skips the
		 * first-run branch in setupDrawer.
		 */
		@Override
		public void onDrawerOpened(View drawerView)
		{
			super.onDrawerOpened(drawerView);
			if (!drawerLearned)
			{
				drawerLearned = true;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				sp.edit().putBoolean("navigation_drawer_learned", true).commit();
			}
		}

	}
}
