/*
 * Holds downloaded bitmaps keyed by URL; put and get swallow exceptions, so a failed get returns
 * null.
 */
package quavavex.shared.core;

import android.graphics.Bitmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class ImageCache
{
	private Cache<String, Bitmap> mCache;

	public ImageCache()
	{
		// Soft values let the collector reclaim bitmaps, and entries idle for 300 seconds expire.
		mCache = CacheBuilder
				.newBuilder()
				.softValues()
				.maximumSize(300)
				.expireAfterAccess(300, TimeUnit.SECONDS)
				.build();
	}

	public void put(String url, Bitmap b)
	{
		try
		{
			mCache.put(url, b);
		}
		catch (Exception e)
		{
		}
	}

	public Bitmap get(String url)
	{
		Bitmap b = null;
		try
		{
			b = mCache.getIfPresent(url);
		}
		catch (Exception e)
		{
		}
		return b;
	}
}
