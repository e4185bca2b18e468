/*
 * RequestException subtype that RequestLoadTask.loadData catches first and reports as
 * ErrorCode.TIMEOUT.
 */
package net.fenneren.Request;

public class TimeoutException extends RequestException {

	public TimeoutException(String exceptionMessage) {
		super(exceptionMessage);
	}

	public TimeoutException(String exceptionMessage, Throwable reason) {
		super(exceptionMessage, reason);
	}

	private static final long serialVersionUID = 1L;
}
