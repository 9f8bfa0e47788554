// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common;

/** Only SUCCESS is ever produced; the stand-in device never fails to connect. */
public final class ConnectionResult
{
	public static final int SUCCESS = 0;

	private ConnectionResult() {}
}
