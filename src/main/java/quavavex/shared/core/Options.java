/*
 * Wraps the app's private "Main" SharedPreferences with typed getters and setters for each
 * playback and display setting. The constructor stores itself in a static field that get()
 * returns, so one instance must be built with the Application before any code calls Options.get().
 * Numeric settings are kept as strings and converted through Globals.
 */
package quavavex.shared.core;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Options
{
	private Application mApp;
	private static Options sOptions;

	public static final int DEFAULT_THUMBNAIL_SIZE = 100;

	public Options(Application app)
	{
		mApp = app;
		sOptions = this;
	}

	public static Options get()
	{
		// Assertions are off by default on Android, so calling get() before construction returns
		// null instead of failing here.
		assert (sOptions != null);
		return sOptions;
	}

	public String GetSharedPreferencesName()
	{
		return "Main";
	}

	public SharedPreferences GetSettings()
	{
		return mApp.getSharedPreferences(GetSharedPreferencesName(), Activity.MODE_PRIVATE);
	}

	public String GetSetting(String strName)
	{
		return GetSetting(strName, "");
	}

	public String GetSetting(String strName, String strDefault)
	{
		String strResult = strDefault;

		try
		{
			SharedPreferences settings = GetSettings();
			if (settings != null)
			{
				// Reading a key that holds another type throws ClassCastException; it is caught
				// here, so the default is returned.
				strResult = settings.getString(strName, strDefault);
			}
		}
		catch (Exception e)
		{
		}

		return strResult;
	}

	public boolean GetSetting(String strName, boolean bDefault)
	{
		boolean bResult = bDefault;

		try
		{
			SharedPreferences settings = GetSettings();
			if (settings != null)
			{
				bResult = settings.getBoolean(strName, bDefault);
			}
		}
		catch (Exception e)
		{
		}

		return bResult;
	}

	public void SetSetting(String strName, String strValue)
	{
		SharedPreferences settings = GetSettings();
		Editor editor = settings.edit();
		editor.putString(strName, strValue);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}

	public void SetSetting(String strName, boolean bValue)
	{
		SharedPreferences settings = GetSettings();
		Editor editor = settings.edit();
		editor.putBoolean(strName, bValue);
		editor.commit();
	}

	public String getAudioQuality()
	{
		return GetSetting("AudioQuality", "Medium");
	}

	public String getVideoQuality()
	{
		return GetSetting("VideoQuality", "Medium");
	}

	public int getThumbnailSize()
	{
		// A stored "150" gives 150; when the key is absent, the default 100 goes in as text and
		// comes back as 100.
		return Globals.stringToInt(GetSetting("ThumbnailSize", Globals.intToString(DEFAULT_THUMBNAIL_SIZE)));
	}

	public String getScreenLock()
	{
		return GetSetting("ScreenLock", "None");
	}

	public int getRepeatMode()
	{
		// Defaults are passed as strings ("1", "10") because these settings are stored as text.
		return Globals.stringToInt(GetSetting("RepeatMode", "1"));
	}

	public int getCacheDownloadAhead()
	{
		return Globals.stringToInt(GetSetting("CacheDownloadAhead", "10"));
	}

	public boolean getPlayingNowRating()
	{
		return GetSetting("PlayingNowRating", true);
	}

	public boolean getHTTPLiveStreaming()
	{
		return GetSetting("HTTPLiveStreaming", true);
	}

	public void setAudioQuality(String strValue)
	{
		SetSetting("AudioQuality", strValue);
	}

	public void setVideoQuality(String strValue)
	{
		SetSetting("VideoQuality", strValue);
	}

	public void setThumbnailSize(int nValue)
	{
		SetSetting("ThumbnailSize", Globals.intToString(nValue));
	}

	public void setScreenLock(String strValue)
	{
		SetSetting("ScreenLock", strValue);
	}

	public void setRepeatMode(int nValue)
	{
		SetSetting("RepeatMode", Globals.intToString(nValue));
	}

	public void setCacheDownloadAhead(int nValue)
	{
		SetSetting("CacheDownloadAhead", Globals.intToString(nValue));
	}

	public void setPlayingNowRating(boolean bValue)
	{
		SetSetting("PlayingNowRating", bValue);
	}

	public void setHTTPLiveStreaming(boolean bValue)
	{
		SetSetting("HTTPLiveStreaming", bValue);
	}

	public void initialize()
	{
		// Each setting is read and written back, so any key missing from the file gets stored with
		// its default and is visible to code that reads the preferences directly.
		setAudioQuality(getAudioQuality());
		setVideoQuality(getVideoQuality());
		setThumbnailSize(getThumbnailSize());
		setScreenLock(getScreenLock());
		setRepeatMode(getRepeatMode());
		setCacheDownloadAhead(getCacheDownloadAhead());
		setPlayingNowRating(getPlayingNowRating());
		setHTTPLiveStreaming(getHTTPLiveStreaming());
	}
}
