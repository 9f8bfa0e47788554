package quavavex.shared.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base for a started (not bound) service that can ask to run in the foreground.
 */
public class ForegroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Without a notification the service is not moved to the foreground and just stays started.
	 */
	protected void startForegroundCompat(int nId, Notification notification) {
		if( notification != null ) {
			startForeground(nId, notification);
		}
	}

	/**
	 * Leaves the foreground and removes its notification; does nothing harmful if never started.
	 */
	@SuppressWarnings("deprecation")
	protected void stopForegroundCompat(int nId) {
		stopForeground(true);
	}

}
