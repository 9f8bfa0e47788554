/*
 * Shows an image from a URL in an ImageView or ImageSwitcher, taken from a cache shared by all
 * loaders or downloaded on an AsyncTask. SetImage skips a repeat of the current URL, cancels the
 * running task and shows the loading drawable. It then applies a cache hit at once, or starts a
 * download whose worker thread fills the cache and whose onPostExecute applies the bitmap on the
 * UI thread.
 */
package quavavex.shared.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.BufferedInputStream;

public class ImageViewBackgroundLoader
{
	/**
	 * Static, so every loader instance reads and fills the same cache.
	 */
	private static ImageCache s_Cache = new ImageCache();
	private String m_strUrl = "";
	private Bitmap m_Bitmap;
	private ImageView m_ImageView;
	private ImageSwitcher m_ImageSwitcher;
	private Drawable m_LoadingImage;
	/**
	 * Set true only by ApplyBitmap on the switcher path; while false, StopAsyncTasks clears
	 * m_strUrl so the same URL can be requested again.
	 */
	private boolean m_bLoaded = false;
	private MCWS m_MCWS;
	private AsyncImageLoader m_AsyncImageLoader;

	public ImageViewBackgroundLoader(ImageView iv, MCWS mcws)
	{
		m_ImageView = iv;
		m_MCWS = mcws;
	}

	public ImageViewBackgroundLoader(ImageSwitcher is, MCWS mcws)
	{
		m_ImageSwitcher = is;
		m_MCWS = mcws;
	}

	public void SetLoadingImage(Drawable LoadingImage)
	{
		m_LoadingImage = LoadingImage;
	}

	@SuppressLint("NewApi")
	public void SetImage(String strUrl)
	{
		try
		{
			if (!strUrl.equals(m_strUrl))
			{
				StopAsyncTasks();

				m_bLoaded = false;
				m_Bitmap = null;

				if (m_LoadingImage != null && m_ImageView != null)
				{
					m_ImageView.setImageDrawable(m_LoadingImage);
				}

				m_strUrl = strUrl;

				if (Globals.stringIsNotEmpty(strUrl))
				{
					m_Bitmap = s_Cache.get(strUrl);
					if (m_Bitmap != null)
					{
						ApplyBitmap();
					}
					else
					{
						m_AsyncImageLoader = new AsyncImageLoader();
						
						// At API 12 and below plain execute is used; above it,
						// THREAD_POOL_EXECUTOR lets several downloads run at once instead of one
						// after another.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
						{
							m_AsyncImageLoader.execute(strUrl);
						}
						else
						{
							m_AsyncImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUrl);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Forgotten, so a later call with the same URL tries again.
			m_strUrl = "";
		}
	}

	public void SetVisibility(int nVisibility)
	{
		try
		{
			m_ImageView.setVisibility(nVisibility);
		}
		catch (Exception e)
		{
		}
	}

	public void StopAsyncTasks()
	{
		if (m_AsyncImageLoader != null)
		{
			// cancel(true) may interrupt the worker, and CheckCancel then throws inside
			// doInBackground; a cancelled task gets no onPostExecute, so the field is cleared
			// here.
			m_AsyncImageLoader.cancel(true);
			m_AsyncImageLoader = null;
		}

		if (!m_bLoaded)
		{
			m_strUrl = "";
			m_Bitmap = null;
		}
	}

	public Bitmap GetBitmap()
	{
		return m_Bitmap;
	}

	private void ApplyBitmap()
	{
		if (m_Bitmap != null)
		{
			if (m_ImageView != null)
			{
				m_ImageView.setImageBitmap(m_Bitmap);
			}

			if (m_ImageSwitcher != null)
			{
				BitmapDrawable bd = new BitmapDrawable(m_ImageSwitcher.getResources(), m_Bitmap);
				m_ImageSwitcher.setImageDrawable(bd);
				m_bLoaded = true;
			}
		}
	}

	/**
	 * Downloads and decodes on a background thread into the task's own bitmap and the shared
	 * cache. onPostExecute then hands it to m_Bitmap and applies it on the UI thread unless the
	 * task was cancelled.
	 */
	private class AsyncImageLoader extends AsyncTask<String, Void, Void>
	{
		private String m_strLoadFunction = "";
		private Bitmap m_LoadedBitmap;

		@Override
		protected Void doInBackground(String... aryUrls)
		{
			try
			{
				CheckCancel();

				if (aryUrls != null && aryUrls.length > 0)
				{
					m_strLoadFunction = aryUrls[0];
				}

				// NetworkIO drives the retries: shouldRetry decides whether another attempt runs,
				// and finishConnect learns whether a bitmap was decoded and whether the task was
				// cancelled.
				MCWS.NetworkIO io = m_MCWS.new NetworkIO(m_strLoadFunction, MCWS.WEBSERVICE_TIMEOUT_MS, null, null);

				while (io.shouldRetry())
				{
					CheckCancel();

					BufferedInputStream is = io.connect();
					if (is != null)
					{
						CheckCancel();

						m_LoadedBitmap = BitmapFactory.decodeStream(is);

						CheckCancel();

						if (m_LoadedBitmap != null)
						{
							// Filled on the worker thread, so a bitmap whose task is cancelled
							// after this point still stays cached for the next SetImage.
							s_Cache.put(m_strLoadFunction, m_LoadedBitmap);
						}
					}

					io.finishConnect(m_LoadedBitmap != null, isCancelled());
				}
			}
			catch (OutOfMemoryError e)
			{
			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if (!isCancelled())
			{
				// Runs on the UI thread; a failed download leaves m_LoadedBitmap null, ApplyBitmap
				// then changes nothing, and the loading drawable stays.
				m_Bitmap = m_LoadedBitmap;
				ApplyBitmap();
			}

			m_AsyncImageLoader = null;
		}

		protected void CheckCancel() throws Exception
		{
			if (isCancelled())
			{
				throw new Exception("Async operation cancelled.");
			}
		}
	}
}
