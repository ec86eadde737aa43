package com.selnolor.rgitracker.net;

/**
 * Outcome of a status page request: RES_OK with the page, or RES_ERROR.
 */
public class Result {

	public enum ResultStatus { RES_OK, RES_ERROR }

	private final ResultStatus status;
	private final Object data;

	public Result(ResultStatus status, Object data) {
		this.status = status;
		this.data = data;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}
}
