// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result the stand-in already knows; it is handed to the callback on the main looper. */
public final class PendingResult<R>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
	}
}
