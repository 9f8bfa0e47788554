/*
 * Drives media playback on one connected Cast receiver through a RemoteMediaPlayer, turning
 * playlist actions from PlaybackManager into load, play, pause, seek, stop and volume calls. A
 * status listener mirrors the receiver's raw player state and volume into fields, moves to the
 * next file when a file finishes, and reports state changes to the registered Events. Video is
 * sent as a stream that starts at an offset given in the URL, so positions add nStartMS and
 * seeking inside a video reloads it. Each instance belongs to one session; the adapter calls
 * shutdown before dropping it.
 */
package quavavex.shared.remote;

import static quavavex.shared.core.MediaFile.MEDIATYPE_AUDIO;
import static quavavex.shared.core.MediaFile.MEDIATYPE_IMAGE;
import static quavavex.shared.core.MediaFile.MEDIATYPE_VIDEO;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;

import quavavex.shared.core.Globals;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.PlayerZone;
import quavavex.shared.core.PlayerZone.EPlayerStates;
import quavavex.shared.core.PlayerZone.Events;
import quavavex.shared.core.Playlist;

public class ChromeCastPlayer
{
	private static final String TAG = "ChromeCastPlayer";

	private MainApplication app;
	/**
	 * Known duration of the current video; -1 means unknown, so GetDurationMS asks the receiver
	 * instead.
	 */
	private int nDurationMS;
	/**
	 * Last raw MediaStatus player state, used by Pause and GetPlayerState.
	 */
	private int playerState;
	/**
	 * Offset at which the current video stream starts, added to every reported position.
	 */
	private int nStartMS;
	/**
	 * Last known position, returned again when no status is available.
	 */
	private int nLastPos;
	/**
	 * Last state reported to events, so only changes are sent.
	 */
	private EPlayerStates ePlayerState;
	private boolean videoSupport;
	private double dStreamVolume;
	private Events events;
	
	private GoogleApiClient apiClient;
	private RemoteMediaPlayer remoteMediaPlayer;
    
	public ChromeCastPlayer(MainApplication app, GoogleApiClient apiClient, RemoteMediaPlayer remoteMediaPlayer, boolean videoSupport)
	{
		this.playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
		this.ePlayerState = EPlayerStates.PlayerState_Stop;
		this.app = app;
		this.apiClient = apiClient;
		this.remoteMediaPlayer = remoteMediaPlayer;
		this.videoSupport = videoSupport;
		
		this.remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener()
		{
			@Override
			public void onStatusUpdated()
			{
				MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
				if (mediaStatus != null)
				{
					// Reacts only when the raw state changes, so repeated status updates with the
					// same state do nothing here.
					if (playerState != mediaStatus.getPlayerState())
					{
						playerState = mediaStatus.getPlayerState();
						Log.i(TAG, "Player State: " + playerState);
						
						// If last media file has finished, play next one if available
						if (playerState==MediaStatus.PLAYER_STATE_IDLE &&  mediaStatus.getIdleReason()==MediaStatus.IDLE_REASON_FINISHED)
						{
							Log.i(TAG, "Playback finished, playing next file, if any");
							if (apiClient.isConnected())
							{						
								PlaybackManager playbackManager = ChromeCastPlayer.this.app.GetPlaybackManager();
							
								// A single-file playlist is not advanced; otherwise Next either
								// plays the following file or stops at the end.
								if (playbackManager.GetPlaylist().GetSize() > 1)
									Next(playbackManager);
							}
						}
						
						// Buffering counts as playing here, so listeners are not switched to a
						// waiting state during buffering.
						if (ePlayerState!=GetPlayerState(false))
						{
							ePlayerState = GetPlayerState(false);
							if (events!=null)
								events.PlayerZone_SetPlaying(ePlayerState, false);
						}
					}
					
					// Exact comparison; any change in the reported volume shows a status message
					// with the value as a percentage.
					if (mediaStatus.getStreamVolume() != dStreamVolume)
					{
						dStreamVolume = mediaStatus.getStreamVolume();
						
						app.ShowStatus("Cast Volume: " + Globals.doubleToPercentage(dStreamVolume));
					}
				}
				else
				{
					playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
					Log.i(TAG, "Player State: UNKNOWN");
				}
			}
		});
	}
	
	public void SetEvents(PlayerZone.Events events)
	{
		this.events = events;
	}
	
	public boolean HasEvents()
	{
		return this.events!=null;
	}

	/**
	 * Detaches the listener so a dropped player no longer reacts to status updates.
	 */
	public void shutdown()
	{
		this.remoteMediaPlayer.setOnStatusUpdatedListener(null);
	}
	
	/**
	 * A command that neither adds nor inserts as next replaces the playlist and starts at
	 * m_nStartFileIndex from the beginning; the other two modes change only the playlist.
	 */
	public void PlayCommand(PlaybackManager playbackManager, PlayCommand playCommand)
	{
		if (playCommand!=null && playCommand.m_aryFiles!=null && playCommand.m_aryFiles.size() > 0)
		{
			Playlist playlistFiles = playbackManager.GetPlaylist();

			playlistFiles.SetFiles(playCommand.m_aryFiles, playCommand.m_bAdd, playCommand.m_bNextToPlay);

			if (!playCommand.m_bAdd && !playCommand.m_bNextToPlay)
			{
				PlayByIndex(playbackManager, playCommand.m_nStartFileIndex, 0);
			}
		}
	}

	public void PlayByIndex(PlaybackManager playbackManager, int nIndex, int nStartMS)
	{
		MediaFile mediaFile = playbackManager.GetPlaylist().GetFile(nIndex);
		if (mediaFile!=null)
		{
			// Audio-only receivers reject video and images: nothing is loaded and the playlist
			// position stays the same.
			if (!videoSupport && (mediaFile.IsMediaType(MEDIATYPE_VIDEO) || mediaFile.IsMediaType(MEDIATYPE_IMAGE)))
			{
				app.ShowStatus("Selected Cast Device is audio only.");
			}
			else
			{
				nDurationMS = -1;
				this.nStartMS = nStartMS;
				
				String strPlaybackUrl = mediaFile.GetPlaybackURL(app.GetMCWS(), false, false, "ChromeCast");
				MediaMetadata mediaMetadata;
				String strMimeType;
				
				if (mediaFile.IsMediaType(MEDIATYPE_VIDEO))
				{
					mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
					strMimeType = "application/vnd.apple.mpegurl";
					
					// Only video sets a known duration, because its stream starts at the offset
					// and the receiver cannot report the whole length.
					nDurationMS = mediaFile.m_nDurationMS;

					double dStartSeconds = nStartMS / 1000.0;
					// The offset goes in as seconds: 90500 ms becomes "&Start=90.5".
					strPlaybackUrl += "&Start=" + Double.toString(dStartSeconds);
				}
				else if (mediaFile.IsMediaType(MEDIATYPE_IMAGE))
				{
					mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
					strMimeType = "image/jpeg";
				}
				else if (mediaFile.IsMediaType(MEDIATYPE_AUDIO))
				{
					mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
					strMimeType = "audio/mpeg";
				
					mediaMetadata.putString(MediaMetadata.KEY_ARTIST, mediaFile.m_strArtist);
					mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, mediaFile.m_strAlbum);
				}
				else
				{
					mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
					strMimeType = "application/octet-stream";
				}

				mediaMetadata.putString(MediaMetadata.KEY_TITLE, mediaFile.m_strName);

				String strImageUrl = mediaFile.GetImageURL(app.GetMCWS());
				if (strImageUrl!=null && strImageUrl.length() > 0)
				{
					Uri url = Uri.parse(app.GetMCWS().GetFunctionURL(strImageUrl));
					mediaMetadata.addImage(new WebImage(url));
				}
					
				// Create media info
				MediaInfo mediaInfo = new MediaInfo.Builder(strPlaybackUrl).setContentType(strMimeType).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setStreamDuration(mediaFile.m_nDurationMS - nStartMS).setMetadata(mediaMetadata).build();

				// Set locally before loading so GetPlayerState shows buffering and not the
				// previous state until the receiver reports.
				this.playerState = MediaStatus.PLAYER_STATE_BUFFERING;
				
				try
				{
					this.remoteMediaPlayer.load(this.apiClient, mediaInfo, true);
				}
				catch (Exception exc)
				{
					Log.e(TAG, "Exception during load", exc);
				}
				
				// Mark and select this file
				app.GetMCWS().GetFunctions().Played(mediaFile.m_nKey);
				playbackManager.GetPlaylist().SetPosition(nIndex);
			}
		}
	}

	public void Pause()
	{
		try
		{
			// Toggles from the cached state: paused resumes, and any other state pauses.
			if (this.playerState == MediaStatus.PLAYER_STATE_PAUSED)
				this.remoteMediaPlayer.play(this.apiClient);
			else
				this.remoteMediaPlayer.pause(this.apiClient);
		}
		catch (Exception exc)
		{
			Log.e(TAG, "Exception during play/pause", exc);
		}
	}

	public void Stop()
	{
		try
		{
			this.remoteMediaPlayer.stop(this.apiClient);
		}
		catch (Exception exc)
		{
			Log.e(TAG, "Exception during stop", exc);
		}
	}
	
	public void Previous(PlaybackManager playbackManager)
	{
		MediaFile mediaFile = playbackManager.GetCurrentFile();

		boolean bSeekToBeginning = false;
		// Restarts the current audio file when it is past 10 seconds and not stopped, otherwise
		// goes to the previous file: at 12000 ms it seeks to 0, at 8000 ms it plays the previous
		// index.
		if (GetPlayerState(true)!=EPlayerStates.PlayerState_Stop && mediaFile!=null && mediaFile.IsMediaType(MEDIATYPE_AUDIO) && GetPositionMS() > 10000)
			bSeekToBeginning = true;
		
		if (bSeekToBeginning)
		{
			try
			{
				this.remoteMediaPlayer.seek(this.apiClient, 0);
			}
			catch (Exception exc)
			{
				Log.e(TAG, "Exception during seek", exc);
			}
		}
		else
			PlayByIndex(playbackManager, playbackManager.GetPlaylist().GetIncrementPosition(-1), 0);
	}
	
	public void Next(PlaybackManager playbackManager)
	{
		Playlist playlistFiles = playbackManager.GetPlaylist();
		
		int nIndex = playlistFiles.GetIncrementPosition(1);
		
		// When the next index falls outside the playlist, playback stops and the position rewinds
		// to the first file.
		if (nIndex>=0 && nIndex<playlistFiles.GetSize())
			PlayByIndex(playbackManager, nIndex, 0);
		else
		{
			Stop();
			playlistFiles.SetPosition(0);
		}
	}

	/**
	 * Unknown and idle both map to Stop; buffering maps to Wait only when the caller asks for it,
	 * otherwise to Play.
	 */
	public EPlayerStates GetPlayerState(boolean bBufferingWait)
	{
		EPlayerStates ePlayerState = EPlayerStates.PlayerState_Stop;
		switch (this.playerState)
		{
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				break;
			case MediaStatus.PLAYER_STATE_PLAYING:
				ePlayerState = EPlayerStates.PlayerState_Play;
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				ePlayerState = EPlayerStates.PlayerState_Pause;
				break;
			case MediaStatus.PLAYER_STATE_BUFFERING:
				ePlayerState = (bBufferingWait ? EPlayerStates.PlayerState_Wait : EPlayerStates.PlayerState_Play);
				break;
		}
		return ePlayerState;
	}

	public int GetPositionMS()
	{
		try
		{
			// The request is asynchronous, so getMediaStatus returns the status last received, and
			// the video offset is added to it: 15000 ms into a stream started at 90500 ms gives
			// 105500.
			this.remoteMediaPlayer.requestStatus(this.apiClient);
			MediaStatus mediaStatus = this.remoteMediaPlayer.getMediaStatus();

			if (mediaStatus!=null)
				nLastPos = (int)mediaStatus.getStreamPosition() + nStartMS;
		}
		catch (Exception exc)
		{
			Log.e(TAG, "Exception during getMediaStatus", exc);
		}
		return nLastPos;
	}

	public int GetDurationMS()
	{
		int nDuration = 0;
		// Prefers the known video length; otherwise asks the receiver, and 0 is returned if that
		// throws.
		if (nDurationMS <= 0)
		{
			try
			{
				nDuration = (int)this.remoteMediaPlayer.getStreamDuration();
			}
			catch (Exception exc)
			{
				Log.e(TAG, "Exception during getStreamDuration", exc);
			}
		}
		else
			nDuration = nDurationMS;
		return nDuration;
	}
	
	public void SetPositionMS(PlaybackManager playbackManager, int nPositionMS)
	{
		MediaFile mediaFile = playbackManager.GetCurrentFile();
		if (mediaFile==null || !mediaFile.IsMediaType(MEDIATYPE_VIDEO))
		{
			try
			{
				this.remoteMediaPlayer.seek(this.apiClient, nPositionMS);
			}
			catch (Exception exc)
			{
				Log.e(TAG, "Exception during seek", exc);
			}
		}
		else
		{
			// For video, restart playback at the new position, nudged by 1 ms if it equals the current start position
			int nSeekToMS = (nPositionMS==nStartMS) ? (nPositionMS + 1) : nPositionMS;
			// The restart at the new offset makes nSeekToMS the new nStartMS for later position
			// reports.
			PlayByIndex(playbackManager, playbackManager.GetPlaylistPosition(), nSeekToMS);
		}
	}
	
	public double GetVolume()
	{
		return dStreamVolume;
	}
	
	public void SetVolume(double dVolume)
	{
		// Clamps to the range 0.0 to 1.0: 1.3 becomes 1.0 and -0.2 becomes 0.0; dStreamVolume
		// updates only when the receiver reports back.
		double dAdjustedVolume = Math.min(1.0, Math.max(0.0, dVolume));
        try
        {
        	Log.i(TAG, "Setting volume to " + dAdjustedVolume);
        	this.remoteMediaPlayer.setStreamVolume(this.apiClient, dAdjustedVolume);
        }
        catch (Exception exc)
        {
        	Log.e(TAG, "Exception setting volume", exc);
        }
	}
}
