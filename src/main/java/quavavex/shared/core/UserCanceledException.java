/*
 * Checked exception carrying only an optional message, so callers must catch or declare it.
 */
package quavavex.shared.core;

public class UserCanceledException extends Exception {
	
	private static final long serialVersionUID = -1975317357353274357L;
	
	public UserCanceledException() {
		super();
	}

	public UserCanceledException(String message) {
		super(message);
	}
}
