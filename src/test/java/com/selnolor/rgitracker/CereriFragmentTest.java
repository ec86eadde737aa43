/*
 * Tests the request list screens of the main activity. They cover ordering, row contents and
 * colours, the remembered sort choice, the retrieved list's own empty state, and the selection
 * actions that archive or delete rows. Each test stores sample requests through AppTestBase
 * helpers before starting the main screen. It then checks the list adapter and the request store.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class CereriFragmentTest extends AppTestBase {

	/**
	 * Adapter items are TrackedItemDetail objects, so the owner can be read straight from them.
	 */
	private static String owner(ListView list, int position) {
		return ((TrackedItemDetail) list.getAdapter().getItem(position)).getOwner();
	}

	/** Long press on the row, the action in the action mode, then OK in the confirmation. */
	private static void runSelectionAction(ListView list, int position, int actionId) {
		// Checking the row starts the list's action mode. The mode and its callback are then read
		// from private ListView fields by reflection, so the menu action can be invoked directly.
		list.setItemChecked(position, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(actionId));
		// Presses OK in the confirmation dialog, then idles so the store and list updates are
		// applied before the test checks them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void activeListShowsRowsAndRemembersTheSortChoice() throws Exception {
		// Moving CLUJ's deadline to 01.12.2025 makes its row the one drawn with the expired colour
		// below.
		writeData(CLUJ.replace("22.12.2026", "01.12.2025") + "\n" + IASI + "\n" + ARAD);
		trackCluj();
		trackIasi();
		trackArad();
		MainActivity activity = startMain();
		ListView list = activity.findViewById(android.R.id.list);
		// Three requests are stored but two rows show: ARAD, with state Solutionat, stays out of
		// the active list and appears in the resolved list instead.
		assertEquals(2, list.getAdapter().getCount());
		// default: soonest deadline first, the one without a deadline last
		assertEquals("Popescu Ion", owner(list, 0));
		// Builds the first row's view directly from the adapter, so the number, state, title,
		// office name for 12001 and the notes icon can be read. CLUJ is the only sample with a
		// note.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1234", ((TextView) row.findViewById(R.id.tv_nr_cerere)).getText().toString());
		assertEquals("In lucru", ((TextView) row.findViewById(R.id.tv_state)).getText().toString());
		assertEquals("Intabulare", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Cluj-Napoca", ((TextView) row.findViewById(R.id.tv_bcpi)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_notes).getVisibility());
		// The expired deadline colours the strip with red_expired.
		assertEquals(context.getColor(R.color.red_expired), ((ColorDrawable) row.findViewById(R.id.viewColors).getBackground()).getColor());
		// the row without a deadline, drawn in the recycled expired row, loses the red strip
		row = list.getAdapter().getView(1, row, list);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.viewColors).getBackground()).getColor());

		// Sorting by owner puts "Ionescu Maria" before "Popescu Ion".
		shadowOf(activity).clickMenuItem(R.id.menu_sort_owner);
		assertEquals("Ionescu Maria", owner(list, 0));

		// Reopening the active list keeps the owner order. invalidateOptionsMenu rebuilds the
		// menu, so the checked sort item reflects the saved choice.
		openList(activity, R.id.menu_curr_trackings);
		list = activity.findViewById(android.R.id.list);
		assertEquals("Ionescu Maria", owner(list, 0));
		activity.invalidateOptionsMenu();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sort_owner).isChecked());
	}

	@Test
	public void archivingResolvedRequestsMovesThemToRetrieved() throws Exception {
		trackCluj();
		trackArad();
		MainActivity activity = startMain();
		openList(activity, R.id.menu_resolved);
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ardelean Ana", owner(list, 0));

		// Archiving marks the request withdrawn, so it leaves the resolved list and getWithdrawn
		// returns it.
		runSelectionAction(list, 0, R.id.action_archive);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("2001_77_2025", RequestStore.getInstance(context).getWithdrawn().get(0).getSerial());
		openList(activity, R.id.menu_retrieved);
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void retrievedListHasItsOwnEmptyState() throws Exception {
		MainActivity activity = startMain();
		openList(activity, R.id.menu_retrieved);
		assertEquals(context.getString(R.string.msg_empty_list_retrieved),
				((TextView) activity.findViewById(R.id.tv_empty)).getText().toString());
		// The add button is hidden while the retrieved list is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.bt_add).getVisibility());

		TrackedItem retrieved = trackArad();
		// Marking the stored request withdrawn and updating it is enough for the retrieved list to
		// show it. openList is called again so the list reloads.
		retrieved.setWithdrawn(true);
		RequestStore.getInstance(context).update(retrieved);
		openList(activity, R.id.menu_retrieved);
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void deletingChosenRowsRemovesThemFromStoreAndList() throws Exception {
		trackCluj();
		trackIasi();
		MainActivity activity = startMain();
		ListView list = activity.findViewById(android.R.id.list);
		// Remembers whichever request the default order puts first, then checks that the one
		// request left in the store is the other.
		String deleted = ((TrackedItemDetail) list.getAdapter().getItem(0)).getSerial();

		runSelectionAction(list, 0, R.id.action_delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, RequestStore.getInstance(context).getAll().size());
		assertTrue(!RequestStore.getInstance(context).getAll().get(0).getSerial().equals(deleted));
	}
}
