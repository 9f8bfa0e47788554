/*
 * Record of one library item, filled field by field by the list parser, that builds request
 * strings for playing it and for fetching its image. A path containing "://" is already a full URL
 * and is returned as is. Otherwise, given an MCWS, the key becomes a File/GetFile or File/GetImage
 * function string whose options come from Options.
 */
package quavavex.shared.core;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class MediaFile
{
	public static String MEDIATYPE_AUDIO = "Audio";
	public static String MEDIATYPE_IMAGE = "Image";
	public static String MEDIATYPE_VIDEO = "Video";

	public int m_nKey;
	public String m_strFilename;
	public String m_strArtist;
	public String m_strAlbum;
	public String m_strName;
	public String m_strImage;
	public String m_strMediaType;
	public int m_nDurationMS;
	public String m_strDisplayName;
	public int m_nRating;

	public MediaFile()
	{
		// Key -1 marks an item whose Key field was never set; m_nRating keeps the int default 0.
		m_nKey = -1;
		m_strFilename = "";
		m_strArtist = "";
		m_strAlbum = "";
		m_strName = "";
		m_strImage = "";
		m_strMediaType = "";
		m_nDurationMS = 0;
		m_strDisplayName = "";
	}

	public MediaFile(MediaFile File)
	{
		m_nKey = File.m_nKey;
		m_strFilename = File.m_strFilename;
		m_strArtist = File.m_strArtist;
		m_strAlbum = File.m_strAlbum;
		m_strName = File.m_strName;
		m_strImage = File.m_strImage;
		m_strMediaType = File.m_strMediaType;
		m_nDurationMS = File.m_nDurationMS;
		m_nRating = File.m_nRating;
		m_strDisplayName = File.m_strDisplayName;
	}

	public String GetDisplayName()
	{
		// Falls back to the Name field when the display name is null or empty.
		return (m_strDisplayName != null && m_strDisplayName.length() > 0 ? m_strDisplayName : m_strName);
	}

	private String GetPlaybackMCWSFunction(MCWS mcws, String strVersion)
	{
		String strFunction = "";

		if (mcws != null && !m_strFilename.contains("://"))
		{
			VersionString RequiredForHLS = new VersionString("19.0.112");
		
			boolean UseHLS;
			// HLS needs all of these: a video item, API 14 or later, a server version at or above
			// 19.0.112, and either the HLS option or a strVersion equal to the one literal
			// checked.
			if (IsMediaType(MEDIATYPE_VIDEO) &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				mcws.GetProgramVersion().GetComparableNumber() >= RequiredForHLS.GetComparableNumber() &&
				(Options.get().getHTTPLiveStreaming() || "ChromeCast".equals(strVersion)))
			{
				UseHLS = true;
			}
			else
			{
				UseHLS = false;
			}
			
			strFunction = "File/GetFile";
			
			if (UseHLS)
			{
				strFunction += ".m3u8";
			}
			
			// For key 42, an audio item and default quality the string becomes
			// File/GetFile?File=42&Conversion=Android&Quality=Medium&Playback=2, followed by
			// Resolution when there is an activity, and then AndroidVersion.
			strFunction += "?File=" + m_nKey;

			strFunction += "&Conversion=Android";
			String strQuality = null;
			if (IsMediaType(MEDIATYPE_AUDIO))
			{
				strQuality = Options.get().getAudioQuality();
			}
			else if (IsMediaType(MEDIATYPE_VIDEO))
			{
				strQuality = Options.get().getVideoQuality();
			}
			if (strQuality != null && strQuality.length() > 0)
			{
				strFunction += "&Quality=" + strQuality;
			}
			strFunction += "&Playback=2";

			if (mcws.GetActivity() != null)
			{
				Display display =
					((WindowManager)mcws.GetActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				strFunction += "&Resolution=" + display.getWidth() + "x" + display.getHeight();
			}
			// A null or empty strVersion falls back to the device's release string.
			strFunction += "&AndroidVersion=" +
				(strVersion == null || strVersion.length() == 0 ? Build.VERSION.RELEASE : strVersion);
				
			if (UseHLS)
			{
				strFunction += "&HLS=1";
			}
		}

		return strFunction;
	}

	public String GetPlaybackURL(MCWS mcws, boolean bAllowMCWSFunction, boolean bRequireMCWSFunction, String strVersion)
	{
		String strPlaybackURL = m_strFilename;
		boolean bMCWS = false;

		// bAllowMCWSFunction keeps the bare function string; otherwise GetFunctionURL turns it
		// into a full URL. bRequireMCWSFunction blanks the result when no MCWS was given or the
		// filename was already a URL.
		if (mcws != null && !strPlaybackURL.contains("://"))
		{
			strPlaybackURL = GetPlaybackMCWSFunction(mcws, strVersion);
			bMCWS = true;
			
			if (!bAllowMCWSFunction)
			{
				strPlaybackURL = mcws.GetFunctionURL(strPlaybackURL);
			}
		}

		if (bRequireMCWSFunction && !bMCWS)
		{
			strPlaybackURL = "";
		}

		return strPlaybackURL;
	}

	public String GetPlaybackURL(MCWS mcws, boolean bAllowMCWSFunction, boolean bRequireMCWSFunction)
	{
		return GetPlaybackURL(mcws, bAllowMCWSFunction, bRequireMCWSFunction, "");
	}

	public String GetImageURL(MCWS mcws)
	{
		String strImageURL = m_strImage;

		// With no MCWS, or with an image path containing "://", the stored path is returned
		// unchanged.
		if (mcws != null && !strImageURL.contains("://"))
		{
			String strFunction = "File/GetImage";
			strFunction += "?File=" + m_nKey;
			strFunction += "&ThumbnailSize=Large";
			strImageURL = strFunction;
		}

		return strImageURL;
	}

	public boolean IsMediaType(String strMediaType)
	{
		return (m_strMediaType != null && m_strMediaType.equals(strMediaType));
	}
}
