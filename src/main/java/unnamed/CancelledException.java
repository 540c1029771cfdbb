package unnamed;

/**
 * Thrown when a request is cancelled before its reply has been handled.
 */
public class CancelledException extends Exception {
	public CancelledException() {
	}
}
