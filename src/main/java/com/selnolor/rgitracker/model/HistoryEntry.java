package com.selnolor.rgitracker.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a request's history: when, where, the state it reached and a comment.
 */
public class HistoryEntry implements Serializable {

	private Date date;
	private String location;
	private String status;
	private String comment;

	public HistoryEntry(Date date, String location, String status, String comment) {
		this.date = date;
		this.location = location;
		this.status = status;
		this.comment = comment;
	}

	public Date getDate() {
		return date;
	}

	public String getLocation() {
		return location;
	}

	public String getStatus() {
		return status;
	}

	public String getComment() {
		return comment;
	}
}
