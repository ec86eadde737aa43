package com.selnolor.rgitracker.util;

import com.selnolor.rgitracker.model.HistoryEntry;
import com.selnolor.rgitracker.model.Note;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads a request's status page (the item's html): the section "cerere" with its number,
 * title, state, registration date, deadline, the "istoric" table and the "note" table.
 */
public class HtmlParser {

	/**
	 * Also sets the parsed state on the item itself. Throws NoSuchElementException when the page
	 * holds no request.
	 */
	public static TrackedItemDetail parseDetail(TrackedItem item) throws ParseException {
		Element page = Jsoup.parse(item.getHtml()).getElementById("cerere");
		if (page == null) {
			throw new NoSuchElementException("Cererea nu a fost gasita");
		}
		DateFormat format = new SimpleDateFormat("dd.MM.yyyy");

		List<HistoryEntry> history = new ArrayList<>();
		for (Element row : page.select("#istoric tr:has(td)")) {
			Elements cells = row.select("td");
			history.add(new HistoryEntry(format.parse(cells.get(0).text()), cells.get(1).text(),
					cells.get(2).text(), cells.get(3).text()));
		}

		List<Note> notes = new ArrayList<>();
		for (Element row : page.select("#note tr:has(td)")) {
			Elements cells = row.select("td");
			notes.add(new Note(format.parse(cells.get(0).text()), cells.get(1).text(),
					cells.get(2).html()));
		}

		String deadline = page.select("#termen").text();
		Date deliveryDate = deadline.isEmpty() ? null : format.parse(deadline);
		item.setStatus(page.select("#stare").text());
		return new TrackedItemDetail(item, page.select("#titlu").text(),
				format.parse(page.select("#inregistrare").text()), deliveryDate, history, notes);
	}
}
