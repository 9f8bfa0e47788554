// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage
{
	private final Uri url;

	public WebImage(Uri url)
	{
		this.url = url;
	}
}
