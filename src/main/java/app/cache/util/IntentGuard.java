/*
 * Guards intent use by throwing SecurityException when the calling activity or the resolved target
 * lies outside a fixed package prefix, or when the intent's flags grant URI read or write
 * permission.
 */
package app.cache.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

public class IntentGuard {

	private static void checkComponent(ComponentName component) {
		// A null component passes, for example when nothing resolves the intent or the activity
		// was not started for a result.
		if (component == null)
			return;
		String className = component.getClassName();
		String pkg = component.getPackageName();
		// Both the class name and the package must fall under the prefix; the package may be the
		// prefix itself or a sub-package.
		if (!className.startsWith("com.velnefen.velnefen.") || !(pkg.equals("com.velnefen.velnefen") || pkg.startsWith("com.velnefen.velnefen.")))
			throw new SecurityException("Bad intent from package=" + pkg + " class=" + className);
	}
	
	
	public static void checkIntent(ContextWrapper context, Intent intent) {
		if (context == null || intent == null)
			return;
		// The caller is checked only for an Activity, since only an Activity has a calling
		// activity.
		if (context instanceof Activity)
			checkComponent(((Activity)context).getCallingActivity());
		checkComponent(intent.resolveActivity(context.getPackageManager()));
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) > 0 || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) > 0)
			throw new SecurityException("Intent grants a URI permission");
	}
}
