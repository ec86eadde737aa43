package com.selnolor.rgitracker.util;

import android.content.res.Resources;

import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.model.Bcpi;
import com.selnolor.rgitracker.model.Ocpi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the offices from res/raw/ocpi.txt: one "code name" a line, each OCPI (code under 1000)
 * followed by its BCPIs (the OCPI's code and three digits).
 */
public class ResourceLoader {

	/**
	 * Position 0 of the list, and of each OCPI's BCPIs, is a placeholder meaning nothing chosen.
	 */
	public static List<Ocpi> loadOcpiList(Resources resources) {
		List<Ocpi> regions = new ArrayList<>();
		regions.add(new Ocpi(0, "Alegeti OCPI", new ArrayList<Bcpi>()));
		for (String[] entry : readEntries(resources)) {
			int code = Integer.parseInt(entry[0]);
			if (code < 1000) {
				List<Bcpi> bcpis = new ArrayList<>();
				bcpis.add(new Bcpi(0, "Alegeti BCPI"));
				regions.add(new Ocpi(code, entry[1], bcpis));
			} else {
				regions.get(regions.size() - 1).getBcpis().add(new Bcpi(code, entry[1]));
			}
		}
		return regions;
	}

	/**
	 * BCPI code to name.
	 */
	public static Map<Integer, String> loadBcpiMap(Resources resources) {
		Map<Integer, String> names = new HashMap<>();
		for (String[] entry : readEntries(resources)) {
			int code = Integer.parseInt(entry[0]);
			if (code >= 1000) {
				names.put(code, entry[1]);
			}
		}
		return names;
	}

	private static List<String[]> readEntries(Resources resources) {
		List<String[]> entries = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				resources.openRawResource(R.raw.ocpi), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				if (!line.trim().isEmpty()) {
					entries.add(line.trim().split(" ", 2));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return entries;
	}
}
