/*
 * Request failure raised when the device has no network; catching RequestException also catches
 * it.
 */
package net.fenneren.Request;

/**
 * リクエストの送信時に例外が発生した場合の例外クラス
 *
 */
public class NetworkException extends RequestException {
	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
