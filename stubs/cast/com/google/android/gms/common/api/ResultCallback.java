// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	void onResult(R result);
}
