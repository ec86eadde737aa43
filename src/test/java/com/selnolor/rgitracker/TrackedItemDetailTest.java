/*
 * Checks the five TrackedItemDetail comparators by sorting three requests and joining their owners
 * in sorted order. Each request has a distinct value for every key, and one has no deadline, so
 * each order is fully determined and the position of the missing deadline is pinned.
 */
package com.selnolor.rgitracker;

import static org.junit.Assert.assertEquals;

import com.selnolor.rgitracker.model.HistoryEntry;
import com.selnolor.rgitracker.model.Note;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** The orders the sort menu promises. */
public class TrackedItemDetailTest {

	/**
	 * The only history entry is at lastEvent; times are epoch milliseconds, and a null deadline is
	 * passed on as a null Date.
	 */
	private static TrackedItemDetail request(String owner, int number, long received, Long deadline, long lastEvent) {
		TrackedItem item = new TrackedItem(owner, "12001_" + number + "_2026", "", number, new Date(), false, "");
		return new TrackedItemDetail(item, "", new Date(received), deadline == null ? null : new Date(deadline),
				Collections.singletonList(new HistoryEntry(new Date(lastEvent), "", "", "")), new ArrayList<Note>());
	}

	private static String order(List<TrackedItemDetail> requests, Comparator<TrackedItemDetail> comparator) {
		List<TrackedItemDetail> sorted = new ArrayList<>(requests);
		Collections.sort(sorted, comparator);
		StringBuilder owners = new StringBuilder();
		for (TrackedItemDetail request : sorted) {
			owners.append(request.getOwner());
		}
		return owners.toString();
	}

	@Test
	public void comparatorsOrderAsTheSortMenuPromises() {
		List<TrackedItemDetail> requests = Arrays.asList(
				request("b", 30, 200, null, 100),
				request("C", 10, 100, 500L, 300),
				request("a", 20, 300, 400L, 200));
		// Owner order ignores case, giving a, b, C, whereas plain String order would put C first.
		assertEquals("abC", order(requests, new TrackedItemDetail.ByOwnerComparator()));
		// Request numbers 10, 20, 30 sort ascending: C, a, b.
		assertEquals("Cab", order(requests, new TrackedItemDetail.ByRequestNumberComparator()));
		// Last events C 300, a 200, b 100 sort newest first.
		assertEquals("Cab", order(requests, new TrackedItemDetail.ByLastEventDateComparator()));
		// Received dates a 300, b 200, C 100 also sort newest first.
		assertEquals("abC", order(requests, new TrackedItemDetail.ByReceivedDateComparator()));
		// Deadlines a 400 and C 500 sort earliest first, with b's missing deadline last.
		assertEquals("aCb", order(requests, new TrackedItemDetail.ByDeliveryDateComparator()));
	}
}
