/*
 * Callback that receives a boolean connection status and Android Bundle results.
 */
package app.cache.model2;

import android.os.Bundle;

public interface MailListener {
	void notifyStatus(boolean connected);
	void deliver(Bundle result);
}
