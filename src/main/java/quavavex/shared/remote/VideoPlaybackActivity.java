/*
 * Plays video full screen on a SurfaceView through the application's playback manager, starting
 * playback in onCreate. While the screen is in the foreground, a StatusUpdaterRunnable checks the
 * player every 500 ms. It shows a cancellable loading dialog while the player waits and removes
 * the dialog otherwise. Tapping the video toggles the playback controls, and a
 * HidePlayerControlsRunnable hides them 5 seconds after the last toggle or play/pause.
 * UpdateUserInterface closes the screen once started playback reaches the stop state. onDestroy
 * stops the player and detaches the surface.
 */
package quavavex.shared.remote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.PlayerZone;

public class VideoPlaybackActivity extends BaseActivity implements SurfaceHolder.Callback 
{
    /**
     * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    public final int LOADING_DIALOG = 1;

    /**
     * Set by onCreateDialog and cleared when the player leaves the wait state; null means no
     * loading dialog exists.
     */
    private ProgressDialog m_LoadingDialog;    
	private SurfaceView m_VideoSurfaceView;
	private PositionSlider m_PlaybackPositionSlider;
	private StatusUpdaterRunnable m_StatusUpdaterRunnable = null;
	private HidePlayerControlsRunnable m_HidePlayerControlsRunnable = null;
	/**
	 * Set only after Play is called, so a stop state read before then doesn't close the screen.
	 */
	private boolean m_bPlaybackStarted = false;
    private boolean m_bShowPlayerControls = false;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.videoplayback);

			m_VideoSurfaceView = (SurfaceView) findViewById(R.id.VideoSurfaceView);
			SurfaceHolder sh = m_VideoSurfaceView.getHolder();
            sh.addCallback(this);
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            m_VideoSurfaceView.setOnClickListener(new View.OnClickListener() 
            {
         		public void onClick(View v) 
         		{
         			if (m_bShowPlayerControls)
         				m_bShowPlayerControls = false;
         			else
         				m_bShowPlayerControls = true;
         			// Showing the controls starts a fresh 5-second hide timer; hiding them cancels
         			// it.
         			ResetHidePlayerControlsRunnable(m_bShowPlayerControls);
         			UpdateUserInterface();
         		}
         	});	    	

			ImageButton btnPlay = (ImageButton) findViewById(R.id.Play);
	        btnPlay.setOnClickListener(new View.OnClickListener() 
	        {
         		public void onClick(View v) 
         		{
         			PlayPause();
         		}
         	});
	        
			ImageButton btnStop = (ImageButton) findViewById(R.id.Stop);
	        btnStop.setOnClickListener(new View.OnClickListener() 
	        {
         		public void onClick(View v) 
         		{
         			StopPlayback();
         		}
         	});
	        
	        m_PlaybackPositionSlider = (PositionSlider) findViewById(R.id.PositionSlider);
	        m_PlaybackPositionSlider.SetApplication(m_App);

	        // The surface is attached before Play so the player has somewhere to draw.
	        m_App.GetPlaybackManager().GetPlayer().SetDisplaySurfaceView(m_VideoSurfaceView, false);
			PlayCommand PlayCommand = m_App.GetPlayCommand(true);
			m_App.GetPlaybackManager().GetPlayer().Play(PlayCommand);
			m_bPlaybackStarted = true;
		}
		catch (Exception e)
		{
		}
	}

	public void onDestroy()
	{
		m_App.GetPlaybackManager().GetPlayer().Stop();
        m_App.GetPlaybackManager().GetPlayer().SetDisplaySurfaceView(null, true);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Any queued poller is removed first so resuming never leaves two polling loops running.
		m_Handler.removeCallbacks(m_StatusUpdaterRunnable);
		m_StatusUpdaterRunnable = new StatusUpdaterRunnable();
		m_Handler.post(m_StatusUpdaterRunnable);
		
        HideStatusBar();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

		// Removing the callback ends the self-reposting loop until onResume starts it again.
		m_Handler.removeCallbacks(m_StatusUpdaterRunnable);
		m_StatusUpdaterRunnable = null;
		
		ResetHidePlayerControlsRunnable(false);
	}

	@Override
	protected boolean GetShowCustomTitlebar()
	{
		return false;
	}
	
	@Override
	protected boolean GetPeriodicallyUpdateUserInterface()
	{
		return true;
	}
	
	@Override
	protected boolean GetHardwareAccelerate()
	{
		return true;
	}
	
	@Override
	protected boolean GetLockScreenBright()
	{
		return true;
	}
	
	@Override
	protected boolean GetLockWifi()
	{
		return true;
	}
	
	@Override
	public void UpdateUserInterface()
	{
		try
		{
			// Closing on stop covers both the Stop button and playback ending on its own.
			if (m_bPlaybackStarted && m_App.GetPlaybackManager().GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Stop)
			{
				finish();
			}
			
			View PlaybackControlsLayout = findViewById(R.id.PlaybackControlsLayout);
			PlaybackControlsLayout.setVisibility(m_bShowPlayerControls ? View.VISIBLE : View.GONE);
	        if (m_bShowPlayerControls)
	        {
	        	PlayerZone.EPlayerStates PlayerState = m_App.GetPlaybackManager().GetPlayerState();
	        	ImageButton btnPlay = (ImageButton) findViewById(R.id.Play);
	        	btnPlay.setImageDrawable(this.getResources().getDrawable(PlayerState == PlayerZone.EPlayerStates.PlayerState_Play ? R.drawable.pause : R.drawable.play));
	        	m_PlaybackPositionSlider.Update();				
	        }
	        else
	        {
	            // The status bar can reappear, so it is hidden again while the controls are
	            // hidden.
	            HideStatusBar();
	        }
		}
		catch (Exception e)
		{
		}		
	}

	private class StatusUpdaterRunnable implements Runnable
	{
		public void run()
		{
			PlayerZone player = m_App.GetPlaybackManager().GetPlayer();
			if (player != null)
			{
				// On the first poll in the wait state the dialog is created via showDialog; later
				// polls only update its message with the player's status.
				if (player.GetPlayerState(true) == PlayerZone.EPlayerStates.PlayerState_Wait)
				{
					if (m_LoadingDialog == null)
						showDialog(LOADING_DIALOG);
				 	else
						m_LoadingDialog.setMessage(player.GetStatus());
				}
				else
				{
					try
					{
						// Removed rather than dismissed, so the next Wait state creates it again
						// through onCreateDialog.
						removeDialog(LOADING_DIALOG);
					}
					catch (Exception e)
					{
					}
					m_LoadingDialog = null;
				}				
			}
			// Reposts itself, so the poll repeats every 500 ms until onPause removes it.
			m_Handler.postAtTime(this, SystemClock.uptimeMillis() + 500);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case LOADING_DIALOG:
        	m_LoadingDialog = new ProgressDialog(this);
        	m_LoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	m_LoadingDialog.setMessage("Loading...");
	        // Cancelling the load, by the button or by the back key through the cancel listener,
	        // closes the screen.
	        m_LoadingDialog.setButton("Cancel", new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int whichButton) 
	        	{
	        		finish();
	        	}
	        });	    	
        	m_LoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        	{
        		public void onCancel(DialogInterface dialog) 
        		{
        			finish();
        	    }
        	});        	    	        	
        	dialog = m_LoadingDialog;
	        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}	

	/**
	 * Cancels any pending hide; with bRestart it schedules a new one 5000 ms from now, so the
	 * controls hide 5 s after the latest interaction.
	 */
	private void ResetHidePlayerControlsRunnable(boolean bRestart)
	{
		m_Handler.removeCallbacks(m_HidePlayerControlsRunnable);
		m_HidePlayerControlsRunnable = null;
		if (bRestart)
		{
			m_HidePlayerControlsRunnable = new HidePlayerControlsRunnable();
			m_Handler.postAtTime(m_HidePlayerControlsRunnable, SystemClock.uptimeMillis() + 5000); 
		}
	}

	private class HidePlayerControlsRunnable implements Runnable
	{
		public void run()
		{
			// Skips the refresh when the controls were already hidden by a tap.
			if (m_bShowPlayerControls)
			{
				m_bShowPlayerControls = false;
				UpdateUserInterface();
			}			
		}
	}
	
	void PlayPause()
	{
		m_App.GetPlaybackManager().PlayPause();
        // The state is read after the toggle, so "Paused" appears only when this press paused
        // playback.
        if (m_App.GetPlaybackManager().GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Pause)
        {
        	m_App.ShowStatus("Paused");
        }
        if (m_bShowPlayerControls)
        	ResetHidePlayerControlsRunnable(true);
	}
	
	void StopPlayback()
	{
    	// Stops before finishing; onDestroy then stops the player again and detaches the surface.
    	m_App.GetPlaybackManager().GetPlayer().Stop();
    	finish();
	}	
}
