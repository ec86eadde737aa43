package com.selnolor.rgitracker.model;

import java.util.List;

/**
 * A county office (OCPI) with its local offices (BCPI).
 */
public class Ocpi {

	private int id;
	private String name;
	private List<Bcpi> bcpis;

	public Ocpi(int id, String name, List<Bcpi> bcpis) {
		this.id = id;
		this.name = name;
		this.bcpis = bcpis;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Bcpi> getBcpis() {
		return bcpis;
	}
}
