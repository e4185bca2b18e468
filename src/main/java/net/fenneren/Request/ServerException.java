package net.fenneren.Request;

/**
 * The server answered with an error status.
 */
public class ServerException extends RequestException {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
