/*
 * Checked exception for failed requests, carrying a message and optionally the underlying cause.
 */
package net.fenneren.Request;

/**
 * リクエストの送信時に例外が発生した場合の例外クラス
 *
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
