// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil() {}

	/** The stand-in Play services are always there. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
