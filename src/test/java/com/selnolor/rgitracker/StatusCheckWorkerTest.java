/*
 * Tests the status check end to end: a manual refresh from MainActivity, a refresh with the server
 * stopped, and the scheduled path from the delayed check through the periodic check to a
 * notification. writeData sets the data the next check will see, so each test writes it before
 * triggering the check. waitFor is used wherever the outcome arrives only after work has run in
 * the background.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import com.google.android.material.navigation.NavigationView;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.service.SetupDelayedCheckWorker;
import com.selnolor.rgitracker.service.StatusCheckWorker;
import com.selnolor.rgitracker.util.RgiUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class StatusCheckWorkerTest extends AppTestBase {

	/**
	 * A history line in the data format, date | location | state | comment; appending it to a
	 * request is what makes the check see a change.
	 */
	private static final String NEW_ENTRY = "istoric: 10.12.2026 | Cadastru | In lucru | receptie\n";

	/**
	 * Enqueues a one-off request for the worker with the given input, as WorkManager does when a
	 * schedule fires.
	 */
	private static void runNow(Class<? extends androidx.work.ListenableWorker> worker, Data input) {
		WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(worker).setInputData(input).build());
	}

	@Test
	public void refreshMarksChangesCountsResolvedAndShowsBadges() throws Exception {
		trackCluj();
		trackIasi();
		MainActivity activity = startMain();
		// Cluj gains a history line and Iasi moves to Solutionat, with the blank line keeping them
		// separate blocks; after refresh this gives 1 unresolved change, 1 resolved change and an
		// active list down from 2 rows to 1.
		writeData(CLUJ + NEW_ENTRY + "\n" + IASI.replace("stare: In lucru", "stare: Solutionat"));

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		ListView list = activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1);

		assertEquals(1, RgiUtils.getUnresolvedCount(context));
		assertEquals(1, RgiUtils.getResolvedCount(context));
		assertTrue(RgiUtils.loadUpdates(context).contains("12001_1234_2026"));
		assertEquals("22001_99_2026", RequestStore.getInstance(context).getByWithdrawn(false).get(0).getSerial());
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
		// The changed request's row title is expected in bold to mark its update.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		TextView badge = ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu()
				.findItem(R.id.menu_curr_trackings).getActionView().findViewById(R.id.tv_updates_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1 noutate", badge.getText().toString());
	}

	@Test
	public void refreshWithTheServerDownShowsTheConnectionError() throws Exception {
		trackCluj();
		MainActivity activity = startMain();
		// Stopping the server makes the next fetch fail, which is expected to surface as the
		// connection-error dialog.
		server.stop(0);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(context.getString(R.string.msg_err_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void delayedCheckStartsThePeriodicCheckWhichNotifies() throws Exception {
		RgiUtils.scheduleDelayedCheck(context, "180");
		WorkSpec delayed = workSpec("rgitracker.delay.check");
		assertEquals("180", delayed.input.getString("com.selnolor.rgitracker.syncfreq"));
		// The start is computed in Bucharest time from the delay, which is expected to place the
		// first check on a weekday.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Bucharest"));
		start.setTimeInMillis(System.currentTimeMillis() + delayed.initialDelay);
		assertTrue(start.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && start.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

		// what WorkManager runs once the delay is over
		runNow(SetupDelayedCheckWorker.class, delayed.input);
		waitFor(() -> workSpec("rgitracker.periodic.check") != null);
		// The periodic interval is the syncfreq value read as minutes: 180 gives 10,800,000 ms.
		assertEquals(TimeUnit.MINUTES.toMillis(180), workSpec("rgitracker.periodic.check").intervalDuration);
		// Frequency -1 is expected to cancel the periodic work rather than reschedule it.
		runNow(SetupDelayedCheckWorker.class, new Data.Builder().putString("com.selnolor.rgitracker.syncfreq", "-1").build());
		waitFor(() -> workSpec("rgitracker.periodic.check").state == WorkInfo.State.CANCELLED);

		trackCluj();
		writeData(CLUJ + NEW_ENTRY);
		// With a change in the Cluj data, a run with empty input is expected to post notification
		// 1109 on channel rgi_notif_01.
		runNow(StatusCheckWorker.class, Data.EMPTY);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> notifications.getNotification(1109) != null);
		Notification notification = notifications.getNotification(1109);
		assertEquals("rgi_notif_01", notification.getChannelId());
		// getSavedIntent reads the intent wrapped in the PendingIntent, so this checks that
		// tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
