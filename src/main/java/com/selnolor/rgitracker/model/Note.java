package com.selnolor.rgitracker.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A note a department added to a request; the text may hold HTML.
 */
public class Note implements Serializable {

	private Date date;
	private String department;
	private String text;

	public Note(Date date, String department, String text) {
		this.date = date;
		this.department = department;
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public String getDepartment() {
		return department;
	}

	public String getText() {
		return text;
	}
}
