package com.selnolor.rgitracker.model;

/**
 * A local office (BCPI); its code is its OCPI's code followed by three digits.
 */
public class Bcpi {

	private int id;
	private String name;

	public Bcpi(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
