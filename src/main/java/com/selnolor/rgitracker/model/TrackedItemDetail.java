/*
 * Extends a stored request with what was parsed from its status page, and supplies the comparators
 * that order request lists. The constructor copies every field of the given item, so a detail can
 * stand wherever a TrackedItem is expected. The five comparators read owner, request number, last
 * history date, registration date and deadline.
 */
package com.selnolor.rgitracker.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A tracked request with what was parsed from its status page.
 */
public class TrackedItemDetail extends TrackedItem {

	private String category;
	private Date receivedDate;
	private Date deliveryDate;
	private List<HistoryEntry> history;
	private List<Note> notes;

	public TrackedItemDetail(TrackedItem item, String category, Date receivedDate,
			Date deliveryDate, List<HistoryEntry> history, List<Note> notes) {
		super(item.getOwner(), item.getSerial(), item.getQuery(), item.getRequestNumber(),
				item.getLastCheck(), item.isWithdrawn(), item.getHtml());
		// The base constructor takes no status, so it is copied separately. Without this step the
		// detail would lose the state parsed onto the item.
		setStatus(item.getStatus());
		this.category = category;
		this.receivedDate = receivedDate;
		this.deliveryDate = deliveryDate;
		this.history = history;
		this.notes = notes;
	}

	public String getCategory() {
		return category;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public List<HistoryEntry> getHistory() {
		return history;
	}

	public List<Note> getNotes() {
		return notes;
	}

	/** Date of the last history entry; a request without history counts as oldest. */
	private Date getLastEventDate() {
		// new Date(0) is the epoch. Under the newest-first comparator, a request with an empty
		// history therefore sorts after every dated one.
		return history.isEmpty() ? new Date(0) : history.get(history.size() - 1).getDate();
	}

	public static class ByOwnerComparator implements Comparator<TrackedItemDetail> {
		@Override
		public int compare(TrackedItemDetail a, TrackedItemDetail b) {
			// Case-insensitive, so "ionescu maria" and "Ionescu Maria" compare equal, and "Ionescu
			// Maria" comes before "Popescu Ion".
			return a.getOwner().compareToIgnoreCase(b.getOwner());
		}
	}

	public static class ByRequestNumberComparator implements Comparator<TrackedItemDetail> {
		@Override
		public int compare(TrackedItemDetail a, TrackedItemDetail b) {
			// Integer.compare gives ascending order without the overflow that subtracting two
			// far-apart numbers could cause.
			return Integer.compare(a.getRequestNumber(), b.getRequestNumber());
		}
	}

	/** Newest last change first. */
	public static class ByLastEventDateComparator implements Comparator<TrackedItemDetail> {
		@Override
		public int compare(TrackedItemDetail a, TrackedItemDetail b) {
			// b is compared to a rather than a to b, which reverses natural date order into newest
			// first.
			return b.getLastEventDate().compareTo(a.getLastEventDate());
		}
	}

	/** Newest registration first. */
	public static class ByReceivedDateComparator implements Comparator<TrackedItemDetail> {
		@Override
		public int compare(TrackedItemDetail a, TrackedItemDetail b) {
			// Same swapped order as above, so later registration dates come first.
			return b.getReceivedDate().compareTo(a.getReceivedDate());
		}
	}

	/** Soonest deadline first, requests without a deadline last. */
	public static class ByDeliveryDateComparator implements Comparator<TrackedItemDetail> {
		@Override
		public int compare(TrackedItemDetail a, TrackedItemDetail b) {
			if (a.getDeliveryDate() == null || b.getDeliveryDate() == null) {
				// Boolean.compare puts false before true. With a null and b set, this gives
				// compare(true, false) = 1, so a goes after b. Two null deadlines compare equal.
				return Boolean.compare(a.getDeliveryDate() == null, b.getDeliveryDate() == null);
			}
			return a.getDeliveryDate().compareTo(b.getDeliveryDate());
		}
	}
}
