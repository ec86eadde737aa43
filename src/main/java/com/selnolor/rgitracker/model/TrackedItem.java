package com.selnolor.rgitracker.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A tracked request as stored: owner (name), serial "bcpi_number_year", the query it was found
 * with (office), request number (id), last check (date), the retrieved flag (active) and the raw
 * status page (comment).
 */
public class TrackedItem implements Serializable {

	private String name;
	private String serial;
	private String office;
	private int id;
	private Date date;
	private boolean active;
	private String comment;
	private String status;

	public TrackedItem(String name, String serial, String office, int id, Date date,
			boolean active, String comment) {
		this.name = name;
		this.serial = serial;
		this.office = office;
		this.id = id;
		this.date = date;
		this.active = active;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getSerial() {
		return serial;
	}

	public String getOffice() {
		return office;
	}

	public int getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	void setDate(Date date) {
		this.date = date;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getComment() {
		return comment;
	}

	void setComment(String comment) {
		this.comment = comment;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
