package quavavex.shared.core;

import android.os.StrictMode;

/**
 * Keeps the StrictMode references in one class, so devices without android.os.StrictMode only
 * fail when this class is used.
 */
public class StrictModeHelper {

	/**
	 * Throws when StrictMode is not available on this device.
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
	}

	/**
	 * Detects everything on the current thread but only logs, so the app keeps working.
	 */
	public static void setThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
	}

}
