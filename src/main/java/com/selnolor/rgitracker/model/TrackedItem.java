/*
 * Holds one tracked request as it is stored and passed between screens in intents, which is why it
 * is Serializable. The constructor fills every field except status. Status is set later from the
 * parsed page, while lastCheck, withdrawn and html can be replaced after a new check.
 */
package com.selnolor.rgitracker.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A tracked request as stored: owner, serial "bcpi_number_year", the query it was found with,
 * request number, last check, the withdrawn (retrieved) flag and the raw status page.
 */
public class TrackedItem implements Serializable {

	private String owner;
	/**
	 * For example "12001_1234_2026". The details screen takes the office code from the part before
	 * the first underscore.
	 */
	private String serial;
	private String query;
	private int requestNumber;
	private Date lastCheck;
	private boolean withdrawn;
	private String html;
	/**
	 * Not a constructor argument, so it stays null until setStatus is called, as
	 * HtmlParser.parseDetail does.
	 */
	private String status;

	public TrackedItem(String owner, String serial, String query, int requestNumber, Date lastCheck,
			boolean withdrawn, String html) {
		this.owner = owner;
		this.serial = serial;
		this.query = query;
		this.requestNumber = requestNumber;
		this.lastCheck = lastCheck;
		this.withdrawn = withdrawn;
		this.html = html;
	}

	public String getOwner() {
		return owner;
	}

	public String getSerial() {
		return serial;
	}

	public String getQuery() {
		return query;
	}

	public int getRequestNumber() {
		return requestNumber;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	/**
	 * Replaces lastCheck, the moment shown as the last verification on the details screen.
	 */
	public void setCheckedDate(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	public boolean isWithdrawn() {
		return withdrawn;
	}

	public void setWithdrawn(boolean withdrawn) {
		this.withdrawn = withdrawn;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
