package quavavex.shared.remote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import quavavex.shared.core.DeviceWake;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.Options;
import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.StrictModeHelper;

/**
 * Base for the remote activities. It provides the custom titlebar, the menu, wake locks, periodic
 * UI refresh, connection checks and playlist loading.
 */
public class BaseActivity extends Activity implements PlayCommand.LoadFilesCallback {

	private static final String TAG = "BaseActivity";
	
	// Menu IDs
	static final int MENU_HOME			= 0;
	static final int MENU_MODE			= 1;
	static final int MENU_COMMANDS		= 2;
	static final int MENU_OPTIONS		= 3;
		
	// Dialogs
	private static final int LOADING_PLAYLIST_DIALOG	= 200;
	
	protected MainApplication m_App;
	private PlayCommand m_PlayCommand;
	private ProgressDialog m_LoadingPlaylistDialog;
	private UpdateUserInterfaceRunnable m_UpdateUserInterfaceRunnable = null;
	private CheckForConnectionErrorsRunnable m_CheckForConnectionErrorsRunnable = null;
	private DeviceWake m_DeviceWake = null;
	protected Handler m_Handler = new Handler();
	protected boolean m_bCustomTitlebar = false;
	private boolean m_bCustomTitlebarListenersSet = false;
	protected ChromeCastAdapter m_ChromeCast = null;

	private static boolean s_strictModeAvailable;
	
	// Detect whether StrictMode can be used on this device
	static {
		// Probed once per class load. Any Throwable, not just Exception, leaves StrictMode off.
		s_strictModeAvailable = false;
		try {
			StrictModeHelper.checkAvailable();
			s_strictModeAvailable = true;
		} catch( Throwable e ) {
			s_strictModeAvailable = false;
		}
	}
	
	// ---------------------------------------------------------------------------
	// onCreate
	// ---------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	    	
    	try
    	{
    		// Get the application's object
	    	m_App = (MainApplication)getApplication();
    		
    		// Turn on StrictMode when it is available.
    		// Turning on StrictMode (even with detectAll and penaltyLog) will allow
	    	// the app to continue to work normally (so that's useful), but it will
	    	// print to LogCat when it violates StrictMode rules.
	    	try {
	    		if (s_strictModeAvailable)
	    			StrictModeHelper.setThreadPolicy();
	    	} catch( Exception e ) { 
	    		
	    	}
	    	
	    	// Remember the activity
			if( m_App.m_nRunCount == 0) {
				// Only before the first onResume has bumped the run count. onResume sets the
				// activity again every time.
				m_App.SetActivity(this);
			}

			// Add manual flags to the window
			if( GetHardwareAccelerate() ) {
				try {
					// Any failure is ignored.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				} catch( Exception e ) {}
			}
	    	
			// Turn on the custom titlebar
			if( GetShowCustomTitlebar() ) {
				// requestWindowFeature must run before setContentView. The theme is applied only
				// if the feature was granted.
				m_bCustomTitlebar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				if( m_bCustomTitlebar ) {
					setTheme(R.style.MyTheme);
				}
			}
			
			// Get the ChromeCast adapter
			m_ChromeCast = ChromeCastAdapter.getInstance(m_App);
			
    	} catch( Exception e ) {
    		// Failures are only logged, and fields assigned after the failing step keep their
    		// defaults.
    		Log.e(TAG, "Exception in onCreate", e);
    	}
    }

	// ---------------------------------------------------------------------------
	// onResume
	// ---------------------------------------------------------------------------
    @Override
    public void onResume() {
		super.onResume();
    	
		// Remember the activity
		m_App.SetActivity(this);
    	// Counts every resume. onCreate treats zero as "never resumed".
    	m_App.m_nRunCount++;   // We are now running again

    	// Update the titlebar
    	UpdateCustomTitlebar();
    	
    	// Restart the connection error check
    	m_Handler.removeCallbacks(m_CheckForConnectionErrorsRunnable);
    	// Removing first guarantees a single check chain, even after repeated resumes.
    	m_CheckForConnectionErrorsRunnable = new CheckForConnectionErrorsRunnable();
    	m_Handler.post(m_CheckForConnectionErrorsRunnable);

    	// Set up UI updating thread (if requested)
    	m_Handler.removeCallbacks(m_UpdateUserInterfaceRunnable);
    	// A new updater is posted only when the subclass asks for periodic updates.
    	if( GetPeriodicallyUpdateUserInterface() ) {
    		m_UpdateUserInterfaceRunnable = new UpdateUserInterfaceRunnable();
    		m_Handler.post(m_UpdateUserInterfaceRunnable);
    	}
    	
    	// Hook up the ChromeCast route button
    	if( GetShowMenuButton() && m_ChromeCast != null ) {
			// Looked up in the custom titlebar; a missing button arrives as null.
			m_ChromeCast.HandleRouteButton((ImageButton)findViewById(R.id.TitlebarMediaRouteButton));
    	}

    	// Acquire any wake locks
    	AcquireWakeLock();
   }
	
	// ---------------------------------------------------------------------------
	// onPause
	// ---------------------------------------------------------------------------
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Release any locks
    	ReleaseWakeLock();
    	
    	// Stop the connection verification thread
    	// Remove the callback
    	m_Handler.removeCallbacks(m_CheckForConnectionErrorsRunnable);
    	// Cleared so the next onResume creates a fresh runnable.
    	m_CheckForConnectionErrorsRunnable = null;

    	// Stop the user interface updating thread
       	m_Handler.removeCallbacks(m_UpdateUserInterfaceRunnable);
       	m_UpdateUserInterfaceRunnable = null;

       	// Release the ChromeCast route button
       	if( m_ChromeCast != null ) {
       		// Detached while paused; onResume hooks it up again.
       		m_ChromeCast.HandleRouteButton(null);
       	}
    }
    
    // ---------------------------------------------------------------------------
	// onDestroy
	// ---------------------------------------------------------------------------
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    // ---------------------------------------------------------------------------
    // setContentView (override for custom title bar)
    // ---------------------------------------------------------------------------
    @Override
	public void setContentView(int layoutResID) {
	    super.setContentView(layoutResID);
	    
	    // Set the titlebar
		if( m_bCustomTitlebar ) {
		    // The custom title layout can only be installed after the content view, and only if
		    // onCreate was granted the feature.
		    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		}
    }
    
	// ---------------------------------------------------------------------------
	// onKeyDown
	// ---------------------------------------------------------------------------
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Let the application process the key first
    	boolean bResult = m_App.ProcessKey(keyCode, MainApplication.EKeyOrigin.KeyOrigin_KeyDown);
    	// The application handles the key first. Default handling runs only when it returns false.
    	if( !bResult ) {
    		bResult = super.onKeyDown(keyCode, event);
    	}
    	return bResult;
    }

    // ---------------------------------------------------------------------------
	// Menu
	// ---------------------------------------------------------------------------
    public void ShowMenu() {
    	ArrayList<MenuActivity.MenuItem> aryMenu = new ArrayList<MenuActivity.MenuItem>();
    	PopulateMenu(aryMenu);

		// Show the menu
    	m_App.ActivityMenu(this, aryMenu);    	
    }
    public void ShowCastMenu() {
		
    	// Show the menu
    	m_App.ActivityCastMenu(this, m_ChromeCast);    	
    }
    
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch( requestCode ) {
		// Result of the menu activity. A missing RESULT_ID reads as 0, which is MENU_HOME.
		case MenuActivity.MENU_DIALOG_RETURN:	// Menu activity
			if( resultCode == RESULT_OK ) {
				Bundle bundle = data.getExtras();
				if( bundle != null ) {
					int nId = bundle.getInt(MenuActivity.RESULT_ID);
					ProcessMenu(nId);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
    
	protected void PopulateMenu(ArrayList<MenuActivity.MenuItem> aryMenu) {
		aryMenu.add(new MenuActivity.MenuItem("Home", MENU_HOME));
		aryMenu.add(new MenuActivity.MenuItem("Mode", MENU_MODE));
		aryMenu.add(new MenuActivity.MenuItem("Commands", MENU_COMMANDS));
		// Options appear only for server major version 18 or later. An unknown version gives -1
		// and hides them.
		if( m_App.GetMCWS().GetProgramVersion().GetMajorVersion() >= 18 ) {
			aryMenu.add(new MenuActivity.MenuItem("Options", MENU_OPTIONS));
		}
	}

	protected void ProcessMenu(int nId) {
		switch(nId) {
		// Unknown ids are ignored. Subclasses can override to handle their own ids.
		case MENU_HOME:
			m_App.ActivityHome(this);
			break;
		case MENU_MODE:
			m_App.ActivityMode(this, false);
			break;
		case MENU_COMMANDS:
			m_App.ActivityCommands(this);
			break;
		case MENU_OPTIONS:
			m_App.ActivityOptions(this);
			break;
		}
	}
	
	// ---------------------------------------------------------------------------
	// Dialogs
	// ---------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch (id) {
	    case LOADING_PLAYLIST_DIALOG:
	        // Activity creates a managed dialog once per id. onPrepareDialog runs on every show.
	        m_LoadingPlaylistDialog = new ProgressDialog(this);
	        m_LoadingPlaylistDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        m_LoadingPlaylistDialog.setMessage("Loading...");
	        dialog = m_LoadingPlaylistDialog;
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch( id ) {
		case LOADING_PLAYLIST_DIALOG:
			if( m_PlayCommand != null ) {
				// Loading restarts each time the dialog is shown. PlayCommand_LoadFilesComplete
				// dismisses it.
				m_PlayCommand.LoadFiles(this);
			}
			break;
		}
	}

	// ---------------------------------------------------------------------------
	// Overridable Functions
	// ---------------------------------------------------------------------------
	
	// Can be overridden by derived classes to periodically update the user interface
	public void UpdateUserInterface() { }
	
	// Can be overridden by derived classes to periodically check to see if any MCWS connection errors occur (and set when they do occur)
	protected boolean GetActivityRequiresConnection() { return true; }
	
	// Can be overridden by derived classes to turn on hardware acceleration
	protected boolean GetHardwareAccelerate() { return false; }
	
	/**
	 * Titlebar hooks read by onCreate, onResume and UpdateCustomTitlebar.
	 */
	protected boolean GetShowCustomTitlebar() { return true; }
	protected String GetCustomTitlebarTitle() { 		
		return getString(R.string.app_name); 
	}
	protected boolean GetShowHomeButton() { return true; }
	protected boolean GetShowMenuButton() { return false; }
	protected boolean GetFadeTitlebarText() { return false; }
	protected boolean GetPeriodicallyUpdateUserInterface() { return false; }
	
	// Can be overridden by derived classes to lock the screen so it stays bright
	protected boolean GetLockScreenBright() { return false; }
	// Can be overridden by derived classes to lock the screen so it stays dim
	protected boolean GetLockScreenDim() { return false; }
	// Can be overridden by derived classes to keep wifi from sleeping
	protected boolean GetLockWifi() { return false; }

	// ---------------------------------------------------------------------------
	// Functions
	// ---------------------------------------------------------------------------
	Bundle GetBundle() {
		// Null when there is no intent or it has no extras.
		Bundle bundle = null;
		Intent i = getIntent();
		if( i != null ) {
			bundle = i.getExtras();
		}
		
		return bundle;
	}
	
	void UpdateCustomTitlebar() {
    	// Set up the titlebar
		try
		{
			if( m_bCustomTitlebar ) {
				// Each lookup gives null when the custom titlebar is not installed.
				RelativeLayout rlTitlebar = (RelativeLayout) findViewById(R.id.TitlebarLayout);
				ImageButton btnHome = (ImageButton) findViewById(R.id.TitlebarHomeButton);
				ImageButton btnMenu = (ImageButton) findViewById(R.id.TitlebarMenuButton);
				TextView tvTitle = (TextView) findViewById(R.id.TitlebarTitleTextView);
				TextView tvSubtitle = (TextView) findViewById(R.id.TitlebarSubtitleTextView);
				ImageButton btnMediaRoute = (ImageButton)findViewById(R.id.TitlebarMediaRouteButton);
				
				// Nothing is set up unless these four views exist.
				if( rlTitlebar != null && btnHome != null && tvTitle != null && tvSubtitle != null ) {
					// Remove the padding around the titlebar
					View vTitlebarParent = (View) rlTitlebar.getParent();
					if( vTitlebarParent != null ) {
						vTitlebarParent.setPadding(0, 0, 0, 0);
					}
	
					// Enable/disable the home button based on connection state and mode
					btnHome.setEnabled(m_App.GetIsConnected() && m_App.GetMode() != null && m_App.GetMode().m_Mode != ModeManager.EModes.Mode_Unknown && m_App.GetMode().m_Mode != ModeManager.EModes.Mode_Remote);

					// If we don't have a home button, we need to indent the two title textviews
					if( !GetShowHomeButton() ) {
						// Indents only the left edge, by 20, and keeps the other paddings.
						tvSubtitle.setPadding(20, tvSubtitle.getPaddingTop(), tvSubtitle.getPaddingRight(), tvSubtitle.getPaddingBottom());
						tvTitle.setPadding(20, tvTitle.getPaddingTop(), tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());
					}
					
					// Set visibility of buttons
					btnHome.setVisibility(GetShowHomeButton() ? View.VISIBLE : View.GONE );
					btnMenu.setVisibility(GetShowMenuButton() ? View.VISIBLE : View.GONE );
					
					// Set the text for the titlebar
					String strTitle = GetCustomTitlebarTitle();
					tvTitle.setText(strTitle);
					// Empty when the mode is null or unknown. Remote gets " (tap for commands)",
					// connect gets no suffix, and other modes get " (tap to change)".
					String strModeDisplay = "";
					ModeManager.Mode mode = m_App.GetMode();
					if( mode != null && mode.m_Mode != ModeManager.EModes.Mode_Unknown ) {
						strModeDisplay = mode.m_strTitlebar;
						if( mode.m_Mode == ModeManager.EModes.Mode_Remote ) {
							strModeDisplay += " (tap for commands)";
						} else if( mode.m_Mode != ModeManager.EModes.Mode_Connect ) {
							strModeDisplay += " (tap to change)";
						}
					}
					tvSubtitle.setText(strModeDisplay);
					
					// Make the text grey
					if( GetFadeTitlebarText() ) {
						// Colour is only changed when fading is requested.
						tvSubtitle.setTextColor(Color.parseColor("#FF666666"));
						tvTitle.setTextColor(Color.parseColor("#FF666666"));
					} 
					
					// This method runs on every resume, so the listeners are attached only once
					// per instance.
					if( !m_bCustomTitlebarListenersSet ) {
						m_bCustomTitlebarListenersSet = true;
						// Set the listeners
						btnHome.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// If the home button was clicked, simply send the app back home
								m_App.ActivityHome(BaseActivity.this);
							}
						});
						// If we long press the home button, then go directly to the NOW PLAYING activity
						btnHome.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								m_App.ActivityPlayingNow(BaseActivity.this);
								// Returning true consumes the long press so the normal click does
								// not also fire.
								return true;
							}
						});
						tvTitle.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								TitlebarClick();
							}
						});
						tvSubtitle.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								TitlebarClick();
							}
						});
						btnMenu.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ShowMenu();
							}
						});
						btnMediaRoute.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ShowCastMenu();
							}
						});
					}
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, "Exceptin in UpdateCustomTitlebar", e);
		}
	}
	
	// Derived classes can override this if they don't use MyTheme but still want the same titlebar click
	public void TitlebarClick() {
		// Default behavior is to show the Mode.java screen
		m_App.ActivityMode(this, true);
	}
	
	@SuppressWarnings("deprecation")
	public void HideStatusBar() { 
		// Hide the status bar from the activity
		View v = findViewById(android.R.id.content);
		
		try {
			if( v != null ) {
				// Looked up by reflection. Where the method or the call fails, the exception is
				// ignored.
				Method f = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
				if( f != null ) {
					// This is only supported for >= Android 3.0 (Honeycomb)
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
						// JELLY_BEAN and later hide the status bar and the navigation; older versions
						// only get low profile.
						f.invoke(v, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
					} else {
						f.invoke(v, View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			}
		} catch(Exception e) {}
	}

	// Start a wake lock for the type of lock we need (no lock, screen bright, screen dim, or screen off with wifi running)
	private void AcquireWakeLock() {
		boolean bLockScreenBright = GetLockScreenBright();
		boolean bLockScreenDim = GetLockScreenDim();
		boolean bLockWifi = GetLockWifi();
		
		// The screen lock option can force a lock
		String strScreenLock = Options.get().getScreenLock();
		// The "Bright" or "Dim" option forces a lock even when the activity does not ask for one.
		if( strScreenLock.equals("Bright") ) {
			bLockScreenBright = true;
		} else if( strScreenLock.equals("Dim") ) {
			bLockScreenDim = true;
		}
		
		if( bLockScreenBright || bLockScreenDim || bLockWifi ) {
			int nWakeLockFlags = 0;
			
			// Bright wins over dim. A wifi-only request keeps only the CPU on, so the screen can
			// turn off while wifi runs.
			if( bLockScreenBright ) {
				nWakeLockFlags |= PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
			} else if( bLockScreenDim ) {
				nWakeLockFlags |= PowerManager.SCREEN_DIM_WAKE_LOCK;
			} else {
				nWakeLockFlags |= PowerManager.PARTIAL_WAKE_LOCK;
			}
			
			AcquireWakeLock(nWakeLockFlags, bLockWifi);
		}
	}
	
	private void AcquireWakeLock(int nWakeLockFlags, boolean bLockWifi) {
		try {
			// Created lazily and reused until ReleaseWakeLock.
			if( m_DeviceWake == null ) {
				m_DeviceWake = new DeviceWake();
			}
			m_DeviceWake.Lock(this, nWakeLockFlags, bLockWifi);
		} catch(Exception e) {}
	}
	
	private void ReleaseWakeLock() {
		// Remove the keep-on
		try {
			if( m_DeviceWake != null ) {
				m_DeviceWake.Unlock(this);
				// Nulled so the next resume builds a new DeviceWake.
				m_DeviceWake = null;
			}
		}catch(Exception e) {}
	}
	
	protected void Play(PlayCommand command) {
		if( m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayThere ) {
			// Appended with "&", so the files function must already carry a query.
			command.m_strFilesFunction += "&Zone=" + m_App.GetMode().m_nZoneID;
		}
		// Runs after the zone is added and before the play-here parameters.
		command.UpdateFilesFunctionToIncludeSettings();

		// Play here: the server only builds the list (MPL). The files are fetched while the
		// loading dialog shows and are played locally once loading completes.
		if( m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere ) {
			// Specify the action (in this case, MPL, which really means we want to create the playlist)
            command.m_strFilesFunction += "&Action=" + "MPL";
            
            // Turn off local filenames
            command.m_strFilesFunction += "&NoLocalFilenames=" + "1";

            // Choose the fields we will need to display the list of tracks
            command.m_strFilesFunction += "&Fields=Filename,Name,Artist,Album,Image%20File,Media%20Type,Duration,Rating,Gizmo%20Display%20Name";

            // Get the URL
            String strURL = m_App.GetMCWS().GetFunctionURL(command.m_strFilesFunction);

            // Save the play command and call our list of files on the server (it will get the playlist files while the "loading playlist" dialog is up)
            m_PlayCommand = command;
            // Must be set before showDialog, because onPrepareDialog reads m_PlayCommand.
            m_PlayCommand.m_strURL = strURL;
            showDialog(LOADING_PLAYLIST_DIALOG);
		} else {
			// Specify the action
            command.m_strFilesFunction += "&Action=" + "Play";

            // Have the server play the files
	        m_App.GetMCWS().CallFunction(command.m_strFilesFunction);
			// Only a plain play switches to Playing Now. Adding or queueing next keeps the current
			// screen.
			if( !command.m_bAdd && !command.m_bNextToPlay ) {
				m_App.ActivityPlayingNow(this);
			}
		}
	}

	// ---------------------------------------------------------------------------
	// LoadFilesCallback
	// ---------------------------------------------------------------------------
	@Override
	public void PlayCommand_LoadFilesStart() {

	}
	
	@Override
	public void PlayCommand_LoadFilesComplete(boolean bSuccess) {

		// We're done loading the playlist
		try{ dismissDialog(LOADING_PLAYLIST_DIALOG); } catch(Exception e) {};
		m_LoadingPlaylistDialog = null;
		
		// A failed load plays nothing
		if( !bSuccess ) {
			return;
		}
		
		// Determine whether we want to play the playlist in MiniPlayer or VideoPlayer.
		MediaFile File = null;
		// The start file picks the player. A missing list or an out-of-range index leaves it null,
		// which falls through to audio playback.
		if( m_PlayCommand != null && m_PlayCommand.m_aryFiles != null && m_PlayCommand.m_aryFiles.size() > m_PlayCommand.m_nStartFileIndex ) {
        	File = m_PlayCommand.m_aryFiles.get(m_PlayCommand.m_nStartFileIndex);
        }
		
		// Play to cast
		if( m_ChromeCast != null && m_ChromeCast.IsConnected() ) {
			// When connected, cast takes priority over the media type.
			m_ChromeCast.GetPlayer().PlayCommand(m_App.GetPlaybackManager(), m_PlayCommand);
			m_App.ActivityPlayingNow(this);
		}

		// VIDEO
        else if( File != null && File.IsMediaType(MediaFile.MEDIATYPE_VIDEO) ) {
			m_App.ActivityPlayVideo(this, m_PlayCommand);
		}
        
		// MUSIC OR PICTURE
        else {
        	if( File != null && File.IsMediaType(MediaFile.MEDIATYPE_IMAGE) ) {
        		m_App.ActivityPlayImage(this, m_PlayCommand);
        	}
        	else {
				m_App.GetPlaybackManager().Play(m_PlayCommand);
				m_App.ActivityPlayingNow(this);
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// UpdateUserInterfaceRunnable
	// ---------------------------------------------------------------------------
	private class UpdateUserInterfaceRunnable implements Runnable
	{
		public void run()
		{
			UpdateUserInterface();
			// Reschedules itself every second until onPause removes it.
			m_Handler.postAtTime(this, SystemClock.uptimeMillis()+1000);
		}
	}
	
	// ---------------------------------------------------------------------------
	// CheckForConnectionErrorsRunnable
	// ---------------------------------------------------------------------------
	private class CheckForConnectionErrorsRunnable implements Runnable
	{
		public void run()
		{	
			// Activities that need no connection run once and stop rescheduling.
			if( GetActivityRequiresConnection() ) {
			
				// Detect Connection Errors
				if( !m_App.GetIsConnected() ) {
					m_App.MCWS_CloseDueToConnectionError(true);
				} else {
					m_App.GetMCWS().CheckForConnectionErrors();
				}
			
				m_Handler.postDelayed(this, 5000);		// Check every 5 seconds
			}
		}
	}
}
