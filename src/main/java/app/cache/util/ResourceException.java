/*
 * Carries either a literal message or a string resource id. The id is turned into text only when
 * messageFor is given a Context.
 */
package app.cache.util;

import android.content.Context;

import app.cache.model.AppException;

public class ResourceException extends AppException {
	private int resourceId;
	
	public ResourceException(String detailMessage) {
		super(detailMessage);
	}
	
	public ResourceException(int res) {
		super("");
		resourceId = res;
	}
	
	public String messageFor(Context context) {
		String message;
		// Id 0 means no resource was given, so the stored message is used; for the id constructor
		// that message is empty.
		if (resourceId == 0)
			message = super.getMessage();
		else
			message = context.getString(resourceId);
		return message;
	}
}
