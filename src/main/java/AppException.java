/**
 * Exception representing application errors.
 */
public final class AppException extends Exception {

	/** Constructor for new exception. */
	public AppException() {
		// Carries no message, so getMessage returns null.
		super();
	}

	/** Constructor for new exception. */
	public AppException(String message) {
		super(message);
	}

}
