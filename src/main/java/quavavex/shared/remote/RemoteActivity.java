/*
 * Turns the screen into a media remote: swipes and taps on a button image become key commands, and
 * the transport buttons, rating bar and menu call functions through m_App.GetMCWS(). A press goes
 * through the inner touch listener in order. ACTION_DOWN records an anchor in inches and schedules
 * a one-shot hold command. ACTION_MOVE fires at most one direction key per press and starts a
 * repeating runnable on the activity's m_Handler. ACTION_UP sends Enter for a still tap.
 * UpdateUserInterface shows views from m_Mode and m_bShowButtons, and onPause cancels any pending
 * repeat.
 */
package quavavex.shared.remote;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Timer;

import quavavex.shared.core.ImageViewBackgroundLoader;

public class RemoteActivity extends BaseActivity {

    /**
     * Menu ids that ProcessMenu dispatches; PopulateMenu adds only Browse, Commands and Exit to
     * the list it is given.
     */
    static final int MENU_HOME = 0;
    static final int MENU_PLAYING_NOW = 1;
    static final int MENU_COMMANDS = 2;
    static final int MENU_HELP = 3;
    static final int MENU_STOP = 4;
    static final int MENU_DVD_MENU = 5;
    static final int MENU_PAUSE = 6;
    static final int MENU_SHOW_BUTTONS = 7;
    static final int MENU_BROWSE = 8;
    static final int MENU_EXIT = 9;

	// Enum defining the remote modes
	public static enum EModes{
		Mode_Unknown,
		Mode_Standard,
		Mode_GreenButton,
		Mode_CoverArt}

	/**
	 * Any value other than Mode_CoverArt shows the gesture image; Mode_CoverArt shows the playing
	 * image and rating bar instead.
	 */
	private EModes m_Mode = EModes.Mode_Standard;
	private int m_nLastPlaybackMode = -1;
	/**
	 * File key placed in the rating SetInfo call sent by the rating bar listener.
	 */
	private int m_nFileKey = -1;
	/**
	 * Starts false, so the four transport buttons stay hidden until MENU_SHOW_BUTTONS flips it.
	 */
	private boolean m_bShowButtons = false;

	ImageViewBackgroundLoader m_PlayingImageBackgroundLoader = null;
	ButtonsImageTouchListener m_MainTouchListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Exceptions during setup are swallowed, so later fields can stay null; onPause
		// null-checks m_MainTouchListener for this reason.
		try
		{        	
			setContentView(R.layout.remote);

			// Touch
	    	m_MainTouchListener = new ButtonsImageTouchListener();
	    	ImageView viewButtons = (ImageView)findViewById(R.id.ButtonsImageView);
	    	viewButtons.setOnTouchListener(m_MainTouchListener);
	    	
			// Buttons
	    	ImageButton btnPrevious = (ImageButton)findViewById(R.id.Previous);
	    	btnPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewButtonClick) {
					m_App.GetMCWS().GetFunctions().Previous();
				}});
	    	ImageButton btnPlay = (ImageButton)findViewById(R.id.Play);
	    	btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewButtonClick) {
					m_App.GetMCWS().GetFunctions().Play();
				}});
	    	ImageButton btnStop = (ImageButton)findViewById(R.id.Stop);
	    	btnStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewButtonClick) {
					m_App.GetMCWS().GetFunctions().Stop();
				}});
	    	ImageButton btnNext = (ImageButton)findViewById(R.id.Next);
	    	btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewButtonClick) {
					m_App.GetMCWS().GetFunctions().Next();
				}});

			// Playing image click
	    	ImageView viewPlayingImage = (ImageView)findViewById(R.id.PlayingImageView);
	    	viewPlayingImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewButtonClick) {
					// Tapping the cover art returns to the standard gesture view.
					m_Mode = EModes.Mode_Standard;
					UpdateUserInterface();
				}});

	    	// Rating bar
	    	RatingBar barPlayingRating = (RatingBar)findViewById(R.id.PlayingRatingBar);
	    	barPlayingRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
	    		@Override
	    		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser){
	    			// The float rating is truncated, e.g. key 42 and rating 3.7 give
	    			// "File/SetInfo?File=42&Field=Rating&Value=3"; fromUser is not checked, so
	    			// programmatic rating changes send the call too.
	    			String strFunction = "File/SetInfo?File=" + Integer.toString(m_nFileKey) + "&Field=Rating&Value=" + Integer.toString((int)rating);
	    			m_App.GetMCWS().CallFunction(strFunction);
	    		}
	    	});

	    	// Image loader
	    	m_PlayingImageBackgroundLoader = new ImageViewBackgroundLoader((ImageView)findViewById(R.id.PlayingImageView), m_App.GetMCWS());
	    	
	        // Finalize initialize
			m_App.ShowRemoteInstructionsOnce(this);
		}
        catch(Exception ex)
        {
        }
	}

	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override public void onResume()
	{
		super.onResume();
		
		// Refreshes view visibility each time the activity returns to the foreground.
		UpdateUserInterface();
		HideStatusBar();
	};
	@Override public void onPause()
	{
		super.onPause();
		
		// Cancels a pending hold or repeat so no commands keep firing while paused.
		if (m_MainTouchListener != null)
			m_MainTouchListener.DestroyRepeater();
	};
				
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	// Prefs
	protected boolean GetShowHomeButton() { return false; }
	protected boolean GetShowMenuButton() { return false; }		
	protected boolean GetFadeTitlebarText() { return true; }		
	protected boolean GetLockScreenDim() {return true;}
	protected boolean GetLockWifi() {return true;}
	
	// Titlebar	
    public void ShowMenu() { m_App.ActivityCommands(RemoteActivity.this); }
	
	// Special - clicking the titlebar opens the commands
	public void TitlebarClick()
	{
		m_App.ActivityCommands(RemoteActivity.this);
	} 
	
	
	// Populate the menu
	protected void PopulateMenu(ArrayList<MenuActivity.MenuItem> aryMenu)
	{
		aryMenu.add(new MenuActivity.MenuItem("Browse", MENU_BROWSE));
		aryMenu.add(new MenuActivity.MenuItem("Commands", MENU_COMMANDS));
		aryMenu.add(new MenuActivity.MenuItem("Exit Remote Mode", MENU_EXIT));
	}

	// Process a menu item
	protected void ProcessMenu(int nMenuId)
	{
		// Ids not listed here fall through with no action.
		switch (nMenuId)
		{
			case MENU_HOME: m_App.ActivityHome(this); break;
			case MENU_PLAYING_NOW: m_App.ActivityPlayingNow(this); break;
			case MENU_COMMANDS: m_App.ActivityCommands(this); break;
			case MENU_HELP: m_App.ShowRemoteInstructions(this); break;
			case MENU_STOP: m_App.GetMCWS().GetFunctions().Stop(); break;
			case MENU_DVD_MENU: m_App.GetMCWS().GetFunctions().DvdMenu(); break;
			case MENU_PAUSE: m_App.GetMCWS().GetFunctions().Pause(); break;
			// Toggles the transport buttons and reapplies visibility at once.
			case MENU_SHOW_BUTTONS: m_bShowButtons = !m_bShowButtons; UpdateUserInterface(); break;
			case MENU_BROWSE: m_App.ActivityBrowse(this, -1, "", false, false); break;
			case MENU_EXIT: m_App.ActivityMode(this, false); break;
		}
	}

	private void HapticFeedback(int nTypeToUse)
	{
		try
		{
			ImageView viewButtons = (ImageView)findViewById(R.id.ButtonsImageView);
			if (viewButtons != null)
			{
				// FLAG_IGNORE_GLOBAL_SETTING makes the view vibrate even when haptic feedback is
				// turned off system-wide.
				viewButtons.performHapticFeedback(nTypeToUse, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	// Update the ui
	public void UpdateUserInterface()
	{
		try
		{
			findViewById(R.id.ButtonsImageView).setVisibility(m_Mode != EModes.Mode_CoverArt ? View.VISIBLE : View.GONE);
			findViewById(R.id.PlayingImageView).setVisibility(m_Mode == EModes.Mode_CoverArt ? View.VISIBLE : View.GONE);
			findViewById(R.id.PlayingRatingBar).setVisibility(m_Mode == EModes.Mode_CoverArt ? View.VISIBLE : View.GONE);
	    	// Transport buttons need both a non-cover-art mode and m_bShowButtons.
	    	findViewById(R.id.Previous).setVisibility(m_Mode != EModes.Mode_CoverArt && m_bShowButtons ? View.VISIBLE : View.GONE);
	    	findViewById(R.id.Play).setVisibility(m_Mode != EModes.Mode_CoverArt && m_bShowButtons ? View.VISIBLE : View.GONE);
	    	findViewById(R.id.Stop).setVisibility(m_Mode != EModes.Mode_CoverArt && m_bShowButtons ? View.VISIBLE : View.GONE);
	    	findViewById(R.id.Next).setVisibility(m_Mode != EModes.Mode_CoverArt && m_bShowButtons ? View.VISIBLE : View.GONE);
		}
		catch (Exception ex)
		{
		}
	}

	// Buttons image click
	class ButtonsImageTouchListener implements View.OnTouchListener
	{
		/**
		 * Anchor of the current press in inches; -1 until an ACTION_DOWN arrives.
		 */
		private double m_dAnchorX;
		private double m_dAnchorY;
		private long m_nDownTime;
		/**
		 * Allows only one direction key per press, so further moves after the first swipe are
		 * ignored.
		 */
		private boolean m_bFiredDirectionDuringDown;
		/**
		 * Counts every command sent during the press, including repeats and the hold command;
		 * ACTION_UP sends Enter only when this is zero.
		 */
		private int m_nCallsDuringDown;
		private ButtonRepeatRunnable m_Repeat;
		private Timer m_timerHoldDown;
		
		ButtonsImageTouchListener()
		{
			ResetCommand();
		}

		private void ResetCommand()
		{
			m_dAnchorX = -1;
			m_dAnchorY = -1;
			m_nDownTime = 0;
			m_bFiredDirectionDuringDown = false;
			m_nCallsDuringDown = 0;
		}
		
	    @Override public boolean onTouch(View view, MotionEvent event)
	    {
	    	try
	    	{
		    	// Get the coordinates in INCHES to tell direction on screen
		    	double dPixelsPerInch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, getResources().getDisplayMetrics());
		    	// Inches keep the thresholds the same across screen densities, e.g. at 320 pixels
		    	// per inch the 0.035 in swipe threshold is 11.2 px.
		    	double dTouchX = event.getX() / dPixelsPerInch;
			   	double dTouchY = event.getY() / dPixelsPerInch;
	
			   	// Process
				int nAction = event.getAction();
				if (nAction == MotionEvent.ACTION_DOWN)
				{
					m_dAnchorX = dTouchX;
					m_dAnchorY = dTouchY;
					m_nDownTime = System.currentTimeMillis();
					m_bFiredDirectionDuringDown = false;
					m_nCallsDuringDown = 0;
					// Holding down fires a single command after a delay
					CreateRepeater("Control/MCC?Command=22001&Parameter=0", 750, -1, true);
				}
				else if (nAction == MotionEvent.ACTION_MOVE)
				{
					// Process the move
					ProcessMove(dTouchX, dTouchY, true);
				}
				else if (nAction == MotionEvent.ACTION_UP)
				{
					// Process the move one last time
					ProcessMove(dTouchX, dTouchY, false);
					
					// If nothing was fired (i.e. a simple tap), send Enter
					if (m_nCallsDuringDown == 0)
					{
						double dDeltaX = dTouchX - m_dAnchorX;
						double dDeltaY = dTouchY - m_dAnchorY;
						// A tap counts only if the finger ends within 0.025 in of the anchor on
						// both axes, about 8 px at 320 pixels per inch.
						if (Math.abs(dDeltaX) < 0.025 && Math.abs(dDeltaY) < 0.025)
							CallFunction("Control/Key?Key=Enter&Focus=1", false);
					}
					
					// Done
					DestroyRepeater();
				}
				else if (nAction == MotionEvent.ACTION_CANCEL)
				{
					// A cancelled touch sends nothing more
					DestroyRepeater();
				}
	    	}
	    	catch (Exception ex)
	    	{
	    	}
			
			// Always consumes the event so the view keeps receiving MOVE and UP for this press.
			return true;
	    }
	    
	    void ProcessMove(double dX, double dY, boolean bAllowRepeat)
	    {
	    	// Get the coordinates in INCHES to tell direction on screen
	    	double dPixelsPerInch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, getResources().getDisplayMetrics());

			// If we haven't fired yet for this particular down touch
			if (!m_bFiredDirectionDuringDown)
			{
				// If we have moved a substantial rough distance in a direction
				double dDeltaX = dX - m_dAnchorX;
				double dDeltaY = dY - m_dAnchorY;				
				// One axis must exceed twice the other: dx 0.05 and dy 0.02 is horizontal, since
				// 0.05 > 0.04, while dx 0.05 and dy 0.03 fires nothing. Later moves are measured
				// again from the same anchor.
				if (Math.abs(dDeltaX) > 2 * Math.abs(dDeltaY))
				{
					// Horizontal movement
					if (dDeltaX > 0.035)
					{
						// To the right!
						CallFunction("Control/Key?Key=Right&Focus=1", false);
						// CreateRepeater first removes the pending 750 ms hold command, then
						// repeats the key after 500 ms and every 250 ms after that until release.
						CreateRepeater("Control/Key?Key=Right&Focus=1", 500, 250, false);
						// Cleared only on the next ACTION_DOWN or ResetCommand.
						m_bFiredDirectionDuringDown = true;
					}
					else if (dDeltaX < -0.035)
					{
						// To the left!
						CallFunction("Control/Key?Key=Left&Focus=1", false);
						CreateRepeater("Control/Key?Key=Left&Focus=1", 500, 250, false);
						m_bFiredDirectionDuringDown = true;
					}
				}
				else if (Math.abs(dDeltaY) > 2 * Math.abs(dDeltaX))
				{
					// Vertical movement
					if (dDeltaY > 0.035)
					{
						// Down!
						CallFunction("Control/Key?Key=Down&Focus=1", false);
						CreateRepeater("Control/Key?Key=Down&Focus=1", 500, 250, false);
						m_bFiredDirectionDuringDown = true;
					}
					else if (dDeltaY < -0.035)
					{
						// Up!
						CallFunction("Control/Key?Key=Up&Focus=1", false);
						CreateRepeater("Control/Key?Key=Up&Focus=1", 500, 250, false);
						m_bFiredDirectionDuringDown = true;
					}
				}
			}
	    }

	    void CallFunction(String strFunction, boolean bBigHapticFeedback)
	    {
	    	// A null or empty command sends nothing and does not count toward the press.
	    	if (strFunction != null && strFunction.length() > 0)
	    	{
				if (bBigHapticFeedback)
					HapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				else
					HapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	
				RemoteActivity.this.m_App.GetMCWS().CallFunction(strFunction);
				// This count is what makes ACTION_UP skip the Enter key.
				m_nCallsDuringDown++;
	    	}
	    }
	    
	    void CreateRepeater(String strFunction, int nInitialDelayMS, int nRepeatMS, boolean bBigHapticFeedback)
	    {
	    	// Keeps at most one runnable pending, so a new repeater always replaces the old one.
	    	DestroyRepeater();
	    	m_Repeat = new ButtonRepeatRunnable(strFunction, nRepeatMS, bBigHapticFeedback);
			// Posts to the activity's m_Handler, so the command runs on that handler's thread.
			RemoteActivity.this.m_Handler.postDelayed(m_Repeat, nInitialDelayMS);
	    }
	    
	    void DestroyRepeater()
	    {
	    	if (m_Repeat != null)
	    	{
				RemoteActivity.this.m_Handler.removeCallbacks(m_Repeat);
				m_Repeat = null;
	    	}
	    }	    	
	    
	    class ButtonRepeatRunnable implements Runnable
	    {
			private int m_nRunCount = 0;
			private String m_strFunction;
			private int m_nRepeatMS;
			private boolean m_bBigHapticFeedback;

			ButtonRepeatRunnable(String strFunction, int nRepeatMS, boolean bBigHapticFeedback)
			{
				m_strFunction = strFunction;
				m_nRepeatMS = nRepeatMS;
				m_bBigHapticFeedback = bBigHapticFeedback;
			}
			
			@Override
			public void run() {
				// The time spent in CallFunction is subtracted from the next delay, e.g. a 40 ms
				// call with a 250 ms interval reposts after 210 ms.
				long nStartTime = SystemClock.uptimeMillis();
				
				// Fire
				CallFunction(m_strFunction, m_bBigHapticFeedback);
				
				// If we repeat, re-run ourselves
				if (m_nRepeatMS >= 0)
				{
					long nElapsedMS = SystemClock.uptimeMillis() - nStartTime;
					long nRepeatMS = m_nRepeatMS - nElapsedMS;
					// Clamps to 1 ms when the call took longer than the interval, so the next run
					// is still posted.
					if (nRepeatMS < 1)
						nRepeatMS = 1;
					// Reposting the same object lets DestroyRepeater remove it with
					// removeCallbacks(m_Repeat).
					RemoteActivity.this.m_Handler.postDelayed(this, nRepeatMS);
				}

				// One more iteration
				m_nRunCount++;
			}
	    }
	}
}
