/*
 * Routes playback commands and state queries to one of three backends chosen by the app mode. In
 * play-here mode it uses the Chromecast player when the adapter is connected, and otherwise a
 * lazily created local PlayerZone. In play-there and remote modes it uses MCWS server calls for
 * the mode's zone. Remote queries share one cached Playback/Info response that is refetched when
 * it is more than 5 seconds old. Each successful refetch can mirror the server's queue into the
 * local playlist when its change counter moves, and the position is interpolated from the cached
 * value with a timer. PlayerZone events come back here to drive the service, the phone state
 * manager and the UI.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;

import quavavex.shared.core.ElapsedTime;
import quavavex.shared.core.Globals;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.MPLParser;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.PlayerZone;
import quavavex.shared.core.Playlist;

import org.xml.sax.SAXException;

/**
 * Acts as the event sink for both the local PlayerZone and the Chromecast player; each gets this
 * object through SetEvents.
 */
public class PlaybackManager implements PlayerZone.Events {
    private static final String TAG = "PlaybackManager";
    
	private MainApplication m_App;							// Parent class
	private PlayerZone m_Player;							// Handle playback when mode = play here
	/**
	 * May be null; every Chromecast path checks it for null and for IsConnected before using it.
	 */
	private ChromeCastAdapter m_ChromeCast;				// Handle playback when mode = play here and Chromecast is connected
	
	//------------------------------------------------------------------------------------------------------
	// Cached reponse for Playback/Info command so we can query many items at once.  This makes the divider
	// and currently playing item much more responsive in the remote modes
	//------------------------------------------------------------------------------------------------------
	ElapsedTime m_PlaybackInfoResponseTime = new ElapsedTime();
	/**
	 * Time since the PositionMS value in the cached response was last set, either by a fetch or by
	 * a local seek; GetPositionMS adds it to the cached position.
	 */
	ElapsedTime m_PlaybackInfoPlaybackPositionTime = new ElapsedTime();
	/**
	 * Null means there is no cached response, so the next GetPlaybackInfoResponse call fetches
	 * one.
	 */
	MCWS.Response m_PlaybackInfoResponse;
	/**
	 * Change counter of the last remote playlist that was downloaded and stored; it starts at
	 * Java's default of 0 and is compared with PlayingNowChangeCounter.
	 */
	int m_nPlaybackInfoResponsePlaylistChangeCounter;

	/**
	 * The local player is not built here; GetPlayer creates it on first use.
	 */
	PlaybackManager(MainApplication app) {
		m_App = app;
		m_ChromeCast = ChromeCastAdapter.getInstance(app);
	}
	
	/**
	 * Synchronized so that two first calls cannot each build a PlayerZone; the first call needs a
	 * non-null activity to resolve the app's external music folder used as the audio cache.
	 */
	synchronized PlayerZone GetPlayer() {
		if (m_Player == null) {
            String strAudioCacheFolder = m_App.GetActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
            strAudioCacheFolder += File.separator;
		    
			// Lazily create the player zone on first use
			m_Player = new PlayerZone(m_App.GetMCWS(), strAudioCacheFolder);
			// Registering here makes the PlayerZone callbacks below reach this manager.
			m_Player.SetEvents(this);
		}
		return m_Player;
	}
	
	/**
	 * Returns null unless the adapter exists and is connected, so callers check IsConnected
	 * themselves before dereferencing; events are attached only when the player has none yet.
	 */
	synchronized ChromeCastPlayer GetChromeCastPlayer() {
		ChromeCastPlayer Player = null;
		if (m_ChromeCast != null && m_ChromeCast.IsConnected()) {
			Player = m_ChromeCast.GetPlayer();
			if (!Player.HasEvents())
				Player.SetEvents(this);
		}
		return Player;
	}

	//-----------------------------------------------------------------------------------------------
	// Events from PlayerZone object
	//-----------------------------------------------------------------------------------------------
	@Override
	public void PlayerZone_UpdateUserInterface() {
		// There may be no activity to refresh, in which case the UI update is skipped.
		BaseActivity Activity = m_App.GetActivity();
		if (Activity != null)
			Activity.UpdateUserInterface();
	}

	/**
	 * Called by PlayerZone when its play state changes; it keeps the service, the phone state
	 * manager and the UI in step with that state.
	 */
	@Override
	public void PlayerZone_SetPlaying(PlayerZone.EPlayerStates State, boolean bJustAttemptedToStartPlaying) {
		//----------------------------------------------------------------------------------------
		// If playing, ensure that the service is running.  If stopped, tell the service to shut
		// down
		//----------------------------------------------------------------------------------------
		MainService Service = m_App.GetService();
		// The service may not exist; in that case only the phone manager and UI steps run.
		if (Service != null)
			Service.setPlaying(State);
		
		//----------------------------------------------------------------------------------------
		// Start phone state manager so that playback will pause if there is a call
		//----------------------------------------------------------------------------------------
		if (State != PlayerZone.EPlayerStates.PlayerState_Stop)
			m_App.StartPhoneStateManager();
		else if (bJustAttemptedToStartPlaying)		// If we just started playing and nothing happens (like a bad URL) let the server know we're still here
			m_App.GetMCWS().CallFunction("Alive");
		
		BaseActivity Activity = m_App.GetActivity();
		if (Activity != null)
			Activity.UpdateUserInterface();
	}

	//--------------------------------------------------------------------------------------------------
	// PlaybackManager commands
	//--------------------------------------------------------------------------------------------------	
	void Play(PlayCommand Command) { 
		GetPlayer().Play(Command);
	}

	/**
	 * Toggles play-here playback: when stopped, it starts the current playlist position at offset
	 * 0, and otherwise it calls Pause. The play-here paths leave bResult false, so only the remote
	 * path can return true.
	 */
	boolean PlayPause() { 
		boolean bResult = false;
		
		// A null mode skips this branch, and GetControlRemotePlayback is then false too, so the
		// call does nothing and returns false; every command below follows the same pattern.
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) {
				PlayerZone.EPlayerStates PlayerState = GetChromeCastPlayer().GetPlayerState(true);
				// Chromecast playback is driven by the local player's playlist position, so both
				// backends share one queue.
				if (PlayerState == PlayerZone.EPlayerStates.PlayerState_Stop)
					GetChromeCastPlayer().PlayByIndex(this, GetPlayer().GetPlaylist().GetPosition(), 0);
				else
					GetChromeCastPlayer().Pause();
			} else {
				PlayerZone.EPlayerStates PlayerState = GetPlayer().GetPlayerState(true);
				if (PlayerState == PlayerZone.EPlayerStates.PlayerState_Stop)
					GetPlayer().PlayByIndex(GetPlayer().GetPlaylist().GetPosition(), 0);
				else
					GetPlayer().Pause();
			}
		} else {
			if (GetControlRemotePlayback())
				bResult = m_App.GetMCWS().GetFunctions().Play();
		}
		
		return bResult;
	}

	/**
	 * Starts the given playlist index at offset 0 ms; play-here reports true without checking the
	 * outcome, while remote returns the server call's result.
	 */
	boolean PlayByIndex(int nIndex) { 
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) {
				GetChromeCastPlayer().PlayByIndex(this, nIndex, 0);
			} else {
				GetPlayer().PlayByIndex(nIndex, 0);
			}
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) 
				bResult = m_App.GetMCWS().GetFunctions().PlayByIndex(nIndex);
		}
		
		return bResult;
	}
	
	/**
	 * Same routing as PlayPause: play-here always returns true, and remote returns the server
	 * call's result.
	 */
	boolean Stop() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected())
				GetChromeCastPlayer().Stop();
			else
				GetPlayer().Stop();
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) 
				bResult = m_App.GetMCWS().GetFunctions().Stop();
		}
		
		return bResult;
	}
	
	boolean Previous() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected())
				GetChromeCastPlayer().Previous(this);
			else
				GetPlayer().Previous();
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) 
				bResult = m_App.GetMCWS().GetFunctions().Previous();
		}
		
		return bResult;
	}
	
	/**
	 * Remote Next and Previous return the server's result; play-here paths return true.
	 */
	boolean Next() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected())
				GetChromeCastPlayer().Next(this);
			else
				GetPlayer().Next(false);
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) 
				bResult = m_App.GetMCWS().GetFunctions().Next();
		}
		
		return bResult;
	}

	/**
	 * Returns the volume as a fraction from 0 to 1, or -1 when it cannot be read; for example, a
	 * music stream at step 7 of 15 gives 0.4667.
	 */
	private double GetVolumeInternal() {
		double dVolume = -1.0;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) {
				dVolume = GetChromeCastPlayer().GetVolume();
			} else {
				AudioManager AudioManager = (AudioManager) m_App.GetActivity().getSystemService(Context.AUDIO_SERVICE);
				double dCurrent = AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				double dMax = AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// This guard keeps the ratio within 0..1 and avoids dividing by a zero maximum.
				if (dCurrent >= 0.0 && dCurrent <= dMax && dMax > 0.0)
					dVolume = dCurrent / dMax;
			}
		} else {
			if (GetControlRemotePlayback()) {
				// Remote volume comes from the server's Level variable for the current zone.
				MCWS.Response Response = m_App.GetMCWS().CallFunctionAdvanced("Playback/Volume?Zone=" + m_App.GetMode().m_nZoneID);
				if (Response != null && Response.GetSuccess())
					dVolume = Globals.stringToDouble(Response.GetResponseVariable("Level"));
			}
		}
		
		return dVolume;
	}

	/**
	 * Returns one hardware volume step as a fraction: with a maximum of 15 the step is 1/15 ≈
	 * 0.0667, and for a Chromecast or non-play-here mode it stays 0.01.
	 */
	private double GetVolumeIncrement() {
		double dVolumeIncrement = 0.01;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast == null || !m_ChromeCast.IsConnected()) {
				AudioManager AudioManager = (AudioManager) m_App.GetActivity().getSystemService(Context.AUDIO_SERVICE);
				double dMax = AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (dMax > 0.0)
					dVolumeIncrement = 1.0 / dMax;
			}
		}
		
		return dVolumeIncrement;
	}

	/**
	 * Converts a fraction back to stream steps, clamps to 0..max and rounds; for example, 0.4 × 15
	 * = 6.0 sets step 6, and 1.2 × 15 is clamped to 15.
	 */
	private void SetVolumeInternal(double dVolume) {
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			AudioManager AudioManager = (AudioManager) m_App.GetActivity().getSystemService(Context.AUDIO_SERVICE);
			double dMax = AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (dMax > 0.0) {
				dVolume *= dMax;
				if (dVolume < 0)
					dVolume = 0;
				// Flags 0 asks AudioManager for no extra behaviour when the level changes.
				AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(dVolume > dMax ? dMax : dVolume), 0);
			}
		}
	}

	/**
	 * Play-here steps down only when the volume is above 0, so both an unknown level (-1) and a
	 * muted stream are left alone; the method still returns true.
	 */
	public boolean VolumeDown() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			double dVolume = GetVolumeInternal();
			if (dVolume > 0.0) {
				if (m_ChromeCast != null && m_ChromeCast.IsConnected())
					GetChromeCastPlayer().SetVolume(dVolume - GetVolumeIncrement());
				else {
					SetVolumeInternal(dVolume - GetVolumeIncrement());
					// Set status showing new level
					m_App.ShowStatus("Volume: " + Globals.doubleToPercentage(GetVolumeInternal()));
				}
			}
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) {
				// Remote volume moves by a relative -0.01 on the server, and the status text uses
				// the server's Display value.
				MCWS.Response Response = m_App.GetMCWS().CallFunctionAdvanced("Playback/Volume?Level=-0.01&Relative=1" + "&Zone=" + m_App.GetMode().m_nZoneID);
				if (Response != null && Response.GetSuccess())
					m_App.ShowStatus("Volume: " + Response.GetResponseVariable("Display"));
				// Reports true whenever the command was sent, even if the response failed.
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Play-here steps up only from a known level below full volume (0 up to less than 1); at 1.0
	 * or -1 nothing changes, but true is still returned.
	 */
	public boolean VolumeUp() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			double dVolume = GetVolumeInternal();
			if (dVolume >= 0.0 && dVolume < 1.0) {
				if (m_ChromeCast != null && m_ChromeCast.IsConnected())
					GetChromeCastPlayer().SetVolume(dVolume + GetVolumeIncrement());
				else {
					SetVolumeInternal(dVolume + GetVolumeIncrement());
					// Set status showing new level
					m_App.ShowStatus("Volume: " + Globals.doubleToPercentage(GetVolumeInternal()));
				}
			}
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) {
				// Relative +0.01 step on the server; the status shows the server's formatted
				// Display value when the call succeeds.
				MCWS.Response Response = m_App.GetMCWS().CallFunctionAdvanced("Playback/Volume?Level=0.01&Relative=1" + "&Zone=" + m_App.GetMode().m_nZoneID);
				if (Response != null && Response.GetSuccess())
					m_App.ShowStatus("Volume: " + Response.GetResponseVariable("Display"));
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * In play-here mode this reshuffles the shared local playlist even when Chromecast is
	 * connected, since Chromecast also plays from that list.
	 */
	boolean Reshuffle() {
		boolean bResult = false;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			GetPlayer().GetPlaylist().Reshuffle();
			bResult = true;
		} else {
			if (GetControlRemotePlayback()) 
				bResult = m_App.GetMCWS().GetFunctions().Reshuffle();
		}
		
		return bResult;
	}
	
	/**
	 * Calling this creates the local player if it does not exist yet.
	 */
	Playlist GetPlaylist() { return GetPlayer().GetPlaylist(); }

	/**
	 * Returns the position in ms, or -1 when it is unknown.
	 */
	public int GetPositionMS() { 
		int nPositionMS = -1;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) {
				nPositionMS = GetChromeCastPlayer().GetPositionMS();
			} else
				nPositionMS = GetPlayer().GetPositionMS();
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			
				if (Response != null && Response.GetSuccess()) {
					// The remote position is the cached PositionMS plus the time since it was set,
					// added only while playing and capped at 10 s; for example, 60000 plus 3200 ms
					// elapsed gives 63200, and 15 s elapsed still gives 70000.
					nPositionMS = Integer.parseInt(Response.GetResponseVariable("PositionMS"));
					// This second lookup reuses the cache just refreshed above, so it sends no
					// extra request.
					if (GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Play) {
						long nElapsedMs = m_PlaybackInfoPlaybackPositionTime.getElapsedMs();
						if (nElapsedMs > 10000)
							nElapsedMs = 10000;
						nPositionMS += (int) nElapsedMs;	// Assume the PlayerState_Play is accurate reported (otherwise we won't know how to calculate it)
					}
				}
			}
		}

		return nPositionMS;
	}
	
	public int GetDurationMS() { 
		int nDurationMS = -1;
		
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) 
				nDurationMS = GetChromeCastPlayer().GetDurationMS();
			else
				nDurationMS = GetPlayer().GetDurationMS();
		} else {
			if (GetControlRemotePlayback()) {
				// Duration comes straight from the cached response and is not interpolated.
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess())
					nDurationMS = Integer.parseInt(Response.GetResponseVariable("DurationMS"));
			}
		}

		return nDurationMS;
	}
	

	/**
	 * Seeks the active backend; in the remote modes it also updates the cache so the slider does
	 * not jump back while the server catches up.
	 */
	public void SetPositionMS(int nPositionMS) {
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) 
				GetChromeCastPlayer().SetPositionMS(this, nPositionMS);
			else
				GetPlayer().SetPositionMS(nPositionMS);
		} else {
			if (GetControlRemotePlayback()) {
				m_App.GetMCWS().GetFunctions().SetPositionMS(nPositionMS);		// Tell the server to set the playback position
				//-----------------------------------------------------------------------------------------------
				// To make the slider move fluidly, update the cached response with the new position, so as the
				// refresh is happening, we have a good guess as to the playback poistion with a time delay.  This
				// would be a little better if we knew the offset of the slider from the current playback position,
				// but for now, this should be acceptable.
				//-----------------------------------------------------------------------------------------------
				MCWS.Response Response = m_PlaybackInfoResponse;			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess()) {
					Response.SetResponseVariable("PositionMS", Integer.toString(nPositionMS));
					// Restarting only the position timer makes GetPositionMS interpolate from the
					// seek target; the cache age timer is untouched, so the next refetch stays on
					// its original schedule.
					m_PlaybackInfoPlaybackPositionTime.reset();
				}
			}
		}
	}
	
	/**
	 * True in play-there and remote modes; false in play-here mode or when no mode is set.
	 */
	public boolean GetControlRemotePlayback() {
		return (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayThere) || (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_Remote);
	}
	
	/**
	 * Does not create the player, so it is false before first use; in the remote modes the list
	 * holds the mirrored server queue.
	 */
	public boolean GetHasPlaylist() {
		return (m_Player != null && m_Player.GetPlaylist().GetSize() > 0);
	}
	
	/**
	 * Remote state codes map as 1 pause, 2 play and 3 wait, and any other value means stop; with
	 * no mode or no response the state is also stop.
	 */
	public PlayerZone.EPlayerStates GetPlayerState() {
		PlayerZone.EPlayerStates PlayerState = PlayerZone.EPlayerStates.PlayerState_Stop;
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			if (m_ChromeCast != null && m_ChromeCast.IsConnected()) 
				PlayerState = GetChromeCastPlayer().GetPlayerState(true);
			else
				PlayerState = GetPlayer().GetPlayerState(true);
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess()) {
					int nPlaybackState = Integer.parseInt(Response.GetResponseVariable("State"));
					if (nPlaybackState == 1) 
						PlayerState = PlayerZone.EPlayerStates.PlayerState_Pause;
					else if (nPlaybackState == 2) 
						PlayerState = PlayerZone.EPlayerStates.PlayerState_Play;
					else if (nPlaybackState == 3) 
						PlayerState = PlayerZone.EPlayerStates.PlayerState_Wait;
					else
						PlayerState = PlayerZone.EPlayerStates.PlayerState_Stop;
				}
			}
		}
		return PlayerState;
	}
	
	/**
	 * Only play-here mode has a local current file; the other modes return null.
	 */
	public MediaFile GetCurrentFile() {
		MediaFile File = null;
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere)
			File = GetPlayer().GetPlaylist().GetCurrentFile();
		
		return File;
	}

	/**
	 * In the remote modes a missing or non-numeric PlayingNowPosition leaves the result at -1.
	 */
	public int GetPlaylistPosition() {
		int nPosition = -1;
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere)
			nPosition = GetPlayer().GetPlaylist().GetPosition();
		else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess()) {
					try {
						nPosition = Integer.parseInt(Response.GetResponseVariable("PlayingNowPosition"));
					} catch (NumberFormatException e) {}	// Do nothing, will return -1 if not set
				}
			}
		}
		return nPosition;
	}
	
	public String GetTitle() {
		String strText = "";
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null)
				strText = File.m_strName;
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess())
					strText = Response.GetResponseVariable("Name");
			}
		}
		return strText;
	}
	
	/**
	 * Joins the artist and album with a black circle; when either one is empty or null, only the
	 * other is returned, for example "Artist" alone.
	 */
	public String GetCombinedSubtitle() {
		String strFirst = GetFirstSubtitle();
		String strSecond = GetSecondSubtitle(); 
		
		String strText = "";		
		if (!Strings.isNullOrEmpty(strFirst)) {
			if (!Strings.isNullOrEmpty(strSecond))
				strText = strFirst + " \u25CF " + strSecond;
			else
				strText = strFirst;
		} else if (!Strings.isNullOrEmpty(strSecond))
			strText = strSecond;
		
		return strText;
	}


	/**
	 * In play-here mode only audio files give an artist; other media types give an empty string.
	 */
	public String GetFirstSubtitle() {
		String strText = "";
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null && File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_AUDIO) == 0)
				strText = File.m_strArtist;
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess())
					strText = Response.GetResponseVariable("Artist");
			}
		}
		return strText;
	}
	
	public String GetSecondSubtitle() {
		String strText = "";
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null && File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_AUDIO) == 0)
				strText = File.m_strAlbum;
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess())
					strText = Response.GetResponseVariable("Album");
			}
		}
		return strText;
	}

	/**
	 * The remote result is a relative MCWS function path built from FileKey, not a full address.
	 */
	public String GetImageURL() {
		String strImageURL = "";
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null)
				strImageURL = File.GetImageURL(m_App.GetMCWS());
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess()) {
					strImageURL = "File/GetImage?File=" + Response.GetResponseVariable("FileKey");
				}
			}
		}
		return strImageURL;
	}

	/**
	 * Returns 0 when the rating is unknown or the server sent an empty value.
	 */
	public int GetRating() {
		int nRating = 0;
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null)
				nRating = File.m_nRating;
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess()) {
					String strRating = Response.GetResponseVariable("Rating");
					if (Globals.stringIsNotEmpty(strRating))
						nRating = Globals.stringToInt(strRating);
				}
			}
		}
		return nRating;
	}

	/**
	 * In play-here mode the local rating changes only after the server call succeeds. The remote
	 * path does not touch the cached response, so GetRating shows the old value until the next
	 * refetch.
	 */
	public void SetRating(int nRating) {
		if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) {
			MediaFile File = GetCurrentFile();
			if (File != null && m_App.GetMCWS().GetFunctions().SetRating(Globals.intToString(File.m_nKey), nRating))
				File.m_nRating = nRating;
		} else {
			if (GetControlRemotePlayback()) {
				MCWS.Response Response = GetPlaybackInfoResponse();			// Use cached - assume it's been fetched already
				if (Response != null && Response.GetSuccess())
					m_App.GetMCWS().GetFunctions().SetRating(Response.GetResponseVariable("FileKey"), nRating);
			}
		}
	}

	/**
	 * Status text exists only in the wait state: the play-here player's own text, falling back to
	 * "Working..."; every other state returns an empty string.
	 */
	public String GetStatus() {
		String strStatus = "";
		PlayerZone.EPlayerStates PlayerState = GetPlayerState();
		if (PlayerState == PlayerZone.EPlayerStates.PlayerState_Wait) {
			if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere)
				strStatus = GetPlayer().GetStatus();
			if (strStatus.length() <= 0)
				strStatus = "Working...";
		}		
		return strStatus;
	}

	/**
	 * Clearing the cache forces the next GetPlaybackInfoResponse call to fetch again, whatever its
	 * age.
	 */
	void ResetCachedPlaybackInfoResponse() {
		m_PlaybackInfoResponse = null;
	}
	
	/**
	 * Refetches when there is no cache, the timer was never started, or the cache is older than
	 * 5000 ms. A failed fetch keeps the old response and still restarts the timer, so stale data
	 * is served for another 5 s.
	 */
	MCWS.Response GetPlaybackInfoResponse() {
		if (m_PlaybackInfoResponse == null || !m_PlaybackInfoResponseTime.getState() || m_PlaybackInfoResponseTime.getElapsedMs() > 5000) {
			if (GetControlRemotePlayback()) {
				String strFunction = "Playback/Info?Zone=" + m_App.GetMode().m_nZoneID;
				MCWS.Response Response = m_App.GetMCWS().CallFunctionAdvanced(strFunction);
				if (Response != null && Response.GetSuccess()) {
					m_PlaybackInfoResponse = Response;
					try {
						// Playlist errors are logged and swallowed so that they do not discard the
						// fresh info response just stored.
						UpdateRemotePlaylist();					// If the playlist has changed, go grab it
					}
					catch (Exception e) {
						Log.e(TAG, "Error updating remote playlist", e);
					}
					// The position timer restarts only on a successful fetch, which keeps
					// interpolation anchored to the PositionMS actually received.
					m_PlaybackInfoPlaybackPositionTime.reset();		// Reset the playback interpolation time since we have a new response
				}
			}
			else
				m_PlaybackInfoResponse = null;
			// The timer restarts on every refresh attempt, including failures and non-remote
			// modes.
			m_PlaybackInfoResponseTime.reset();
			m_PlaybackInfoResponseTime.setState(true);
		}
		return m_PlaybackInfoResponse;		
	}

	/**
	 * Mirrors the server's playing-now queue into the local playlist. The download happens only
	 * when the track count is between 1 and 1000 and the change counter differs from the stored
	 * one. A count outside that range empties the local list: 0 tracks or 1500 tracks both leave
	 * bUpdated false.
	 */
	private void UpdateRemotePlaylist() {
		if (GetControlRemotePlayback()) {				// Check and make sure we're still in remote mode - there are multiple way to get to this point
			boolean bUpdated = false;
			if (m_PlaybackInfoResponse != null && m_PlaybackInfoResponse.GetSuccess()) {
				int nPlaylistTracks = Integer.parseInt(m_PlaybackInfoResponse.GetResponseVariable("PlayingNowTracks"));
				if (nPlaylistTracks > 0 && nPlaylistTracks <= 1000) {				// Magic number to keep from trying downloading a huge playlist
					int nPlaylistChangeCounter = Integer.parseInt(m_PlaybackInfoResponse.GetResponseVariable("PlayingNowChangeCounter"));
					// An unchanged counter skips the download but still counts as updated, so the
					// existing list is kept.
					if (nPlaylistChangeCounter != m_nPlaybackInfoResponsePlaylistChangeCounter) {
						String strFunction = "Playback/Playlist?Zone=" + m_App.GetMode().m_nZoneID;
						MCWS.Response PlaylistResponse = m_App.GetMCWS().CallFunctionAdvanced(strFunction, "", "", false, false);
						// An empty or missing body leaves the local playlist unchanged and the
						// counter unstored, so the list is requested again on the next update.
						if (PlaylistResponse != null && PlaylistResponse.m_strResponse != null && PlaylistResponse.m_strResponse.length() > 0) {
							ArrayList<MediaFile> aryFiles = new ArrayList<MediaFile>();
							MPLParser Handler = new MPLParser(aryFiles);
							try {
								// A parse failure is only logged, and the code goes on to set the
								// files and store the counter. Whatever aryFiles holds is used,
								// and the same counter is not fetched again.
								Xml.parse(PlaylistResponse.m_strResponse, Handler);
							} catch (SAXException e) {
								Log.e(TAG, "Parsing XML Playlist failed", e);
							}
							// This call creates the local player if needed so it can hold the
							// mirrored queue.
							GetPlayer().GetPlaylist().SetFiles(aryFiles, false, false);
							m_nPlaybackInfoResponsePlaylistChangeCounter = nPlaylistChangeCounter;
						}
					}
					bUpdated = true;
				}
			}
			// The null check avoids creating a player only to empty it.
			if (!bUpdated && m_Player != null)
				m_Player.GetPlaylist().Empty();			// Nothing in the remote player queue
		}
	}
}
