/*
 * Checked exception whose only content is the message given to its constructor.
 */
package app.cache.model;

public class AppException extends Exception {

	public AppException(String msg) {
		super(msg);
	}

}
