/*
 * Holds state shared across the remote's activities: the current activity plus a list of those
 * started, a lazily created server connection (MCWS) and PlaybackManager, the service reference
 * and one pending PlayCommand. The Activity* methods build intents with extras and start screens.
 * "Home" launches first finish every tracked activity through MakeIntentHome.
 * ActivityFromCurrentMode picks the screen from ModeManager's current mode. ProcessKey maps media
 * and hardware keys to PlaybackManager calls and drops the same key when another origin reports it
 * within 500 ms. Playback screens get their command through an ActivityPlay* method storing it and
 * GetPlayCommand(true) taking it.
 */
package quavavex.shared.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;

import quavavex.shared.core.ElapsedTime;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.MessageBox;
import quavavex.shared.core.Options;
import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.PlayerZone;

public abstract class MainApplication 
	extends Application
	implements MCWS.Events 
{
	/**
	 * Records where a key press came from, so ProcessKey can spot one press reported twice.
	 */
	public enum EKeyOrigin
	{
		KeyOrigin_Unknown,
		KeyOrigin_KeyDown,
		KeyOrigin_MediaButtonReceiver
	}
	
	/**
	 * Static, so the count covers every instance in the process and the instructions appear only
	 * once per process.
	 */
	private static int s_nRemoteInstructionShowCount = 0;

	private PlaybackManager m_PlaybackManager = null; 
	public int m_nRunCount = 0;
	private BaseActivity m_Activity = null;
	/**
	 * Every activity passed to SetActivity, in order; only MakeIntentHome empties it. An activity
	 * that becomes current again after another is added a second time.
	 */
	private ArrayList<BaseActivity > m_aryActivities = new ArrayList<BaseActivity>(); 
	private MCWS m_MCWS = null;
	private MainService m_Service = null;
	private PhoneStateManager m_PhoneStateManager = null;
	private ModeManager m_ModeManager;
	/**
	 * Command waiting for the next playback screen; the ActivityPlay* methods set it and
	 * GetPlayCommand hands it over.
	 */
	private PlayCommand m_PlayCommand;

	/**
	 * One toast is reused, so a new status replaces the one on screen instead of queueing behind
	 * it.
	 */
	Toast m_Toast;

	/**
	 * Last handled key, its origin and when it was handled; ProcessKey compares the next key
	 * against them.
	 */
	ElapsedTime m_LastKeyTime = new ElapsedTime();
	int m_nLastKeyCode = -1;
	EKeyOrigin m_LastKeyOrigin = EKeyOrigin.KeyOrigin_Unknown;

	public MainApplication()
	{
		new Options(this);
		m_ModeManager = new ModeManager(this);
	}
	
	public ModeManager GetModeManager() 
	{
		return m_ModeManager;
	}

	public ModeManager.Mode GetMode() 
	{
		return m_ModeManager.GetMode();
	}

	public void SetActivity(BaseActivity activity)
	{
		// Passing the current activity again does nothing: no duplicate list entry and no service
		// start.
		if (activity != m_Activity)
		{
			m_Activity = activity;
			m_aryActivities.add(m_Activity);

			if (m_MCWS != null)
				m_MCWS.SetActivity(m_Activity);

			StartService();
		}
	}

	public BaseActivity GetActivity()
	{
		return m_Activity;
	}

	/** Shows a small status message in a toast */
	public void ShowStatus(String strStatus)
	{
		ShowStatus(strStatus, false);
	}

	/** Shows a small status message in a toast */
	public synchronized void ShowStatus(String strStatus, boolean bLong)
	{
		if (m_Toast != null)
		{
			m_Toast.setText(strStatus);
			m_Toast.setDuration((bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
			m_Toast.show();
		}
		else
		{
			m_Toast = Toast.makeText(getBaseContext(), strStatus,
				(bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
			m_Toast.show();
		}
	}

	public synchronized void HideStatus()
	{
		if (m_Toast != null)
			m_Toast.cancel();
	}

	public void ShowProgramInstructions(Context context)
	{
		try {
			Intent InstructionsIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://wiki.vendor.example/index.php/Gizmo")); 
			InstructionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(InstructionsIntent);
		}
		catch(Exception ex)
		{
		}
	}
	
	public void ShowRemoteInstructions(Context context)
	{
		MessageBox.ShowInformation(context, "This remote allows you to control Media Center in Theater View mode.\n\nPress and hold for a second to switch modes (the \"green button\").  Use this to begin, or any time you get lost.\n\nSwipe in any direction to move in that direction.  Hold down at the end of a swipe to repeat.\n\nTap to enter.\n\nAudio level can be controlled with the hardware buttons on your phone.");
	}

	public void ShowRemoteInstructionsOnce(Context context)
	{
		if(s_nRemoteInstructionShowCount == 0)
		{
			ShowRemoteInstructions(context);
			s_nRemoteInstructionShowCount++;
		}
	}

	public void ActivityHome(Context context)
	{
		try
		{
			// Remote mode opens the remote screen. Any other mode, or none, opens the library root
			// with ParentID -1 and an empty name.
			if(GetMode() != null && GetMode().m_Mode == ModeManager.EModes.Mode_Remote)
			{
				ActivityRemote(context, true);
			}
			else
			{
				ActivityBrowse(context, -1, "", false, true);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public void ActivityConnect(Context context, String strAccessKey, boolean bAutoConnect, boolean bNewServer)
	{
		try
		{
			// The mode is switched and the server disconnected before the connect screen opens.
			m_ModeManager.SetMode(ModeManager.EModes.Mode_Connect);
			m_MCWS.Disconnect();

			Intent intentConnectActivity = new Intent(context, ConnectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("AccessKey", strAccessKey);
			bundle.putBoolean("AutoConnect", bAutoConnect);
			bundle.putBoolean("NewServer", bNewServer);
			intentConnectActivity.putExtras(bundle);
			// Finishes all tracked activities, so the connect screen becomes the only one.
			MakeIntentHome(intentConnectActivity);
			context.startActivity(intentConnectActivity);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityMenu(Activity activity, ArrayList<MenuActivity.MenuItem> aryMenu)
	{
		try
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable(MenuActivity.ITEMS, aryMenu);
			Intent intentMenuActivity = new Intent(activity, MenuActivity.class);
			intentMenuActivity.putExtras(bundle);
			intentMenuActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The result comes back to the calling activity under request code MENU_DIALOG_RETURN.
			activity.startActivityForResult(intentMenuActivity, MenuActivity.MENU_DIALOG_RETURN);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityCastMenu(Context context, ChromeCastAdapter ChromeCast)
	{
		try
		{
			if(ChromeCast != null && ChromeCast.IsAvailable())
			{
				Intent intentCastActivity = new Intent(context, CastActivity.class);
				intentCastActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intentCastActivity);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public void ActivityMode(Context context, boolean bDoNothingIfNotConnected)
	{
		try
		{
			// With the flag false the mode screen always opens; with it true, only while
			// connected.
			if(!bDoNothingIfNotConnected || GetIsConnected())
			{
				Intent intentModeActivity = new Intent(context, ModeActivity.class);
				intentModeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intentModeActivity);
			}
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityRemote(Context context, boolean bHome)
	{
		try
		{
			Intent intentRemoteActivity = new Intent(context, RemoteActivity.class);
			if(bHome)
			{
				MakeIntentHome(intentRemoteActivity);
			}
			context.startActivity(intentRemoteActivity);
		}
		catch(Exception ex)
		{
		}
	}
	
	public void ActivityBrowse(Context context, int nParentID, String strParentName, boolean bFilesMode, boolean bHome)
	{
		try
		{
			Intent intentBrowseLibrary = new Intent(context, BrowseLibraryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("ParentID", nParentID);
			bundle.putString("ParentName", strParentName);
			bundle.putBoolean("FilesMode", bFilesMode);
			intentBrowseLibrary.putExtras(bundle);
			if(bHome)
			{
				MakeIntentHome(intentBrowseLibrary);
			}
			context.startActivity(intentBrowseLibrary);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivitySearch(Context context)
	{
		try
		{
			Intent intentSearchLibrary = new Intent(context, SearchLibraryActivity.class);
			context.startActivity(intentSearchLibrary);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityPlayingNow(Context context)
	{
		try {
			Intent intentPlayingNowActivity = new Intent(context, PlayingNowActivity.class);
			intentPlayingNowActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentPlayingNowActivity);
		}
		catch(Exception ex)
		{
		}
	}

	void ActivityPlayImage(Context context, PlayCommand Command)
	{
		try {
			m_PlayCommand = Command;
			Intent intentImagePlaybackActivity = new Intent(context, ImagePlaybackActivity.class);
			context.startActivity(intentImagePlaybackActivity);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityPlayVideo(Context context, PlayCommand Command)
	{
		// Servers with major version 18 or higher use the native player; version 17 falls back to
		// the web player.
		if(m_MCWS.GetProgramVersion().GetMajorVersion() >= 18)
		{
			ActivityPlayVideoNative(context, Command);
		}
		else
		{
			ActivityPlayVideoWeb(context, Command);
		}
	}

	public void ActivityPlayVideoNative(Context context, PlayCommand Command)
	{
		try {
			m_PlayCommand = Command;
			Intent intentVideoPlaybackActivity = new Intent(context, VideoPlaybackActivity.class);
			context.startActivity(intentVideoPlaybackActivity);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityPlayVideoWeb(Context context, PlayCommand Command)
	{
		try {
			m_PlayCommand = Command;
			Intent intentVideoPlaybackActivity = new Intent(context, WebVideoPlaybackActivity.class);
			context.startActivity(intentVideoPlaybackActivity);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityCommands(Context context)
	{
		try {
			Intent intentCommandsActivity = new Intent(context, CommandsActivity.class);
			context.startActivity(intentCommandsActivity);
		}
		catch(Exception ex)
		{
		}
	}

	public void ActivityOptions(Context context)
	{
		try {
			Intent intentOptionsActivity = new Intent(context, OptionsActivity.class);
			context.startActivity(intentOptionsActivity);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Remote mode always relaunches the remote. Play-here and play-there modes open a new browse
	 * screen only when bRequireNewActivity is set. Connect mode auto-connects when an access key
	 * is stored and otherwise asks for a new server. With no mode, the connect screen opens
	 * without auto-connect.
	 */
	public void ActivityFromCurrentMode(Context context, boolean bRequireNewActivity) 
	{
		if(GetMode() != null && GetMode().m_Mode == ModeManager.EModes.Mode_Remote)
		{
			ActivityRemote(context, true);
		}
		else if(GetMode() != null && GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere)
		{
			if(bRequireNewActivity)
			{
				ActivityBrowse(context, -1, "", false, true);
				// When local playback is running, playing-now opens on top of the fresh browse
				// screen.
				if(GetPlaybackManager().GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Play)
				{
					ActivityPlayingNow(context);
				}
			}
		}
		else if(GetMode() != null && GetMode().m_Mode == ModeManager.EModes.Mode_PlayThere)
		{
			if(bRequireNewActivity)
			{
				ActivityBrowse(context, -1, "", false, true);
			}
		}
		else if(GetMode() != null && GetMode().m_Mode == ModeManager.EModes.Mode_Connect)
		{
			if(GetMode().m_strAccessKey != null && GetMode().m_strAccessKey.length() > 0)
			{
				ActivityConnect(context, GetMode().m_strAccessKey, true, false);
			}
			else
			{
				ActivityConnect(context, "", false, true);
			}
		}
		else
		{
			ActivityConnect(context, "", false, false);
		}
	}
	
	public abstract String GetConnectRequiredProgramName();

	private void MakeIntentHome(Intent intent)
	{
		// Finishes each tracked activity and then empties the list; later SetActivity calls
		// rebuild it.
		for(int z = 0 ; z < m_aryActivities.size() ; z++)
		{
			m_aryActivities.get(z).finish();
		}
		m_aryActivities.clear();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public abstract boolean GetSupportTheaterViewRemoteMode();

	protected boolean Search()
	{
		boolean bSearch = GetIsConnected();
		if(bSearch)
		{
			// Started from the current activity: Android refuses an activity start from the
			// application context without FLAG_ACTIVITY_NEW_TASK.
			ActivitySearch(GetActivity());
		}
		return bSearch;
	}
	
	public boolean ProcessKey(int keyCode, EKeyOrigin origin)
	{
		// One press arriving by two routes is handled once. A headset key seen by key down and
		// again by the media button receiver 200 ms later is swallowed and returns true. A repeat
		// from the same origin is processed again.
		if(keyCode == m_nLastKeyCode 
			&& origin != m_LastKeyOrigin
			&& m_LastKeyTime.getElapsedMs() < 500)
		{
			// Same key already handled from another origin
			return true;
		}

		boolean bResult = true;

		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			GetPlaybackManager().Next();
			break;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			GetPlaybackManager().Previous();
			break;

		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			GetPlaybackManager().PlayPause();
			break;
			
		case KeyEvent.KEYCODE_MEDIA_STOP:
			GetPlaybackManager().Stop();
			break;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys return the manager's result, so false reports the key as unhandled.
			bResult = GetPlaybackManager().VolumeUp();
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			bResult = GetPlaybackManager().VolumeDown();
			break;

		case KeyEvent.KEYCODE_SEARCH:
			bResult = Search();
			break;

		case KeyEvent.KEYCODE_MENU:
			GetActivity().ShowMenu();
			bResult = true;
			break;

		default:
			bResult = false;
			break;
		}
		
		// Only handled keys are recorded, so an unhandled key never suppresses a later one.
		if(bResult)
		{
			m_nLastKeyCode = keyCode;
			m_LastKeyOrigin = origin;
			m_LastKeyTime.reset();
		}

		return bResult;
	}
	
	public MCWS GetMCWS(boolean bAllowCreate)
	{
		synchronized (this)
		{
			// Creates the connection lazily under the lock. GetMCWS(false) returns null until the
			// first creating call, and GetIsConnected checks for null rather than create one.
			if (m_MCWS == null && bAllowCreate)
			{
				// Create the MCWS object 
				m_MCWS = new MCWS();
				m_MCWS.SetEvents(this);
				m_MCWS.SetActivity(m_Activity);
			}
			return m_MCWS;
		}
	}

	public MCWS GetMCWS()
	{
		return GetMCWS(true);
	}

	public boolean GetIsConnected()
	{
		return (m_MCWS != null && m_MCWS.GetIsConnected());
	}

	@Override
	public void MCWS_CloseDueToConnectionError(boolean bCriticalError)
	{
		// A critical error sends the user to the connect screen with auto-connect and finishes the
		// current activity; any other error only shows a toast.
		if(bCriticalError)
		{
			if(m_Activity != null)
			{
				ActivityConnect(m_Activity, "", true, false);
				m_Activity.finish();
			}
		}
		else
		{
			ShowStatus("Error communicating with server");
		}
	}

	public synchronized PlaybackManager GetPlaybackManager()
	{
		if (m_PlaybackManager == null)
		{	
			m_PlaybackManager = new PlaybackManager(this);
		}
		return m_PlaybackManager;
	}

	private synchronized void StartService()
	{
		try
		{
			// m_Service is filled in through SetService, so the start request is repeated for as
			// long as nothing has registered.
			if(m_Service == null)
			{
				Intent MediaPlayerServiceIntent = new Intent(this, MainService.class);
				startService(MediaPlayerServiceIntent);
			}
		}
		catch(Exception ex)
		{
		}
	}

	private void StopService()
	{
		Intent MediaPlayerServiceIntent = new Intent(this, MainService.class);
		stopService(MediaPlayerServiceIntent);
	}

	public void SetService(MainService Service)
	{
		m_Service = Service; 
	}

	public MainService GetService()
	{ 
		// startService only requests the start, so this may still return null right after calling
		// it.
		if(m_Service == null)
		{
			assert(false);
			StartService();
		}
		return m_Service; 
	}

	public synchronized void StartPhoneStateManager()
	{
		try
		{
			if(m_PhoneStateManager == null)
			{
				m_PhoneStateManager = new PhoneStateManager(this);
			}
		}
		catch(Exception ex)
		{
		}
	}

	public PlayCommand GetPlayCommand(boolean bRelease)
	{ 
		PlayCommand Temp = m_PlayCommand;
		// With bRelease true the caller takes ownership: the command is cleared, so a second call
		// returns null.
		if(bRelease)
		{
			m_PlayCommand = null;
		}
        return Temp; 
	}
}
