package spatialindex.core;

/**
 * Thrown when a verification object cannot be read or does not check out.
 */
public class VOErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public VOErrorException(String message) {
		// This is a checked exception, so callers must catch or declare it.
		super(message);
	}
}
