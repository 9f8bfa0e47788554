// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common.api;

/** Status code 0 is success, anything else a failure. */
public final class Status
{
	private final int statusCode;

	public Status(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return statusCode == 0;
	}
}
