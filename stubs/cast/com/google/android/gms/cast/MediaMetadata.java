// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaMetadata
{
	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 2;
	public static final int MEDIA_TYPE_PHOTO = 3;

	/**
	 * These keys are fixed strings of this stub, not the ones Play services defines.
	 */
	public static final String KEY_TITLE = "stand-in.TITLE";
	public static final String KEY_ARTIST = "stand-in.ARTIST";
	public static final String KEY_ALBUM_TITLE = "stand-in.ALBUM_TITLE";

	private final int mediaType;
	private final Map<String, String> values = new HashMap<String, String>();
	private final List<WebImage> images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public void putString(String key, String value)
	{
		values.put(key, value);
	}

	public void addImage(WebImage image)
	{
		images.add(image);
	}
}
