/*
 * Plays a playlist through one MediaPlayer and starts each item on a background AsyncTask. That
 * task resolves the item's URL, swaps in a locally cached copy when there is one, attaches the
 * display surface, then prepares and starts the player. The public controls (Play, PlayByIndex,
 * Next, Previous, Pause, Stop and seeking) change m_PlayerState and report through Events so the
 * host can redraw. The starter task and the UI thread share the player, the playlist position, the
 * start offset and the cache flags. PlayByIndex cancels any running starter before it launches a
 * new one, and a starter that finishes clears itself in onPostExecute.
 */
package quavavex.shared.core;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class PlayerZone 
{

    /**
     * Callbacks to the host: a request to redraw, and a state change. Stop and Pause pass
     * bCallImmediate false, and a finished start passes true.
     */
    public interface Events
    {
        void PlayerZone_UpdateUserInterface();
        void PlayerZone_SetPlaying(EPlayerStates PlayerState, boolean bCallImmediate);
    }          
    private static final String TAG = "PlayerZone";

    /**
     * Wait covers a start in progress and the middle of a Stop teardown.
     */
    public enum EPlayerStates 
    { 
        PlayerState_Stop, 
        PlayerState_Pause, 
        PlayerState_Play, 
        PlayerState_Wait
    }

    private MCWS m_MCWS;
    private Playlist m_Playlist;
    private SurfaceView m_DisplaySurfaceView;
    private MediaPlayer m_MediaPlayer;
    private Events m_Events;
    private PlaybackDownloader m_Downloader; 
    private boolean m_bImagePlayback = false;

    /**
     * Non-null while a start is in flight, so GetPlayerState reports Wait until onPostExecute or
     * StopAsyncTasks clears it.
     */
    private AsyncPlaybackStarter m_AsyncPlaybackStarter;
    /**
     * The starter holds this monitor for its whole run, retries included, so StopAsyncTasks blocks
     * on it until a cancelled start has left its loop.
     */
    private Lock m_AsyncPlaybackStarterLock = new Lock();
    /**
     * -1 means unknown. The starter fills it only for video, from the file's metadata, and
     * GetDurationMS falls back to the player's own duration when it is 0 or less.
     */
    private int m_nDurationMS = -1;
    /**
     * Offset where the current item starts. Video sends it to the server in the URL, so the player
     * counts from 0 and GetPositionMS adds it back. Audio applies it with seekTo and then sets it
     * back to 0.
     */
    private int m_nStartMS = 0;
    /**
     * The last start offset sent for a video, compared so a repeated HLS request can be nudged by
     * 1 ms.
     */
    private int m_nPrevStartMS = -1;
    /**
     * Set by SetPositionMS to make the next start skip the cache lookup. The starter clears it
     * after each attempt.
     */
    private boolean m_bSkipCache = false;
    private boolean m_bCachedPlayback = false;


    private EPlayerStates m_PlayerState = EPlayerStates.PlayerState_Stop;     
    private String m_strStatus = "";
    
    /**
     * Builds an empty playlist, a downloader that works in the given cache folder, and the first
     * player.
     */
    public PlayerZone(MCWS oMCWS, String strAudioCacheFolder)
    {
        m_MCWS = oMCWS;
        m_Playlist = new Playlist();
        m_Downloader = new PlaybackDownloader(m_MCWS, strAudioCacheFolder);
        CreateMediaPlayer();    
    }

    public void SetEvents(Events Events) { m_Events = Events; }
    public void UpdateUserInterface()
    { 
        if (m_Events != null)
        {
        	m_Events.PlayerZone_UpdateUserInterface();
        }
    } 

    /**
     * Also called by the starter to replace the released player before each video. The listeners
     * read fields rather than the player they were attached to, so they keep working after the
     * player is recreated.
     */
    private void CreateMediaPlayer()
    {    
    	m_MediaPlayer = new MediaPlayer(); 
        m_MediaPlayer.setLooping(false);
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {        	
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                Log.v(TAG, "OnCompletion");
                // With more than one item, playback advances through Next, which stops and rewinds
                // the playlist once it runs past the end with repeat off.
                if ( m_Playlist.GetSize() > 1 )
                    Next(true);
                else
                    //if we're already the only file, just stop playing
                    Stop();
            }
        });
        // Returning false makes MediaPlayer go on to call the completion listener, so a playback
        // error advances or stops just as a normal end does.
        m_MediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() 
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
            	Log.v(TAG, "OnError");
        		
            	//Returning true notifies the player that the error was handled and no further action should be taken.
            	return false;
            }
        }); 
        m_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
        { 
            @Override
            public void onPrepared(MediaPlayer mp)
            {
            	Log.v(TAG, "Playback prepared..");             
            }
        }); 
        // Each size report resizes the surface view so the new frame shape fits.
        m_MediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
            {
            	Log.v(TAG, "OnVideoSizeChanged: " + width + "x" + height);
                UpdateVideoDimensions();
            }
        });
      
    }

    //-------------------------------------------------------------------------

    public void Play(PlayCommand Command)
    {
        // Null or empty commands are ignored. Adding or queuing next only edits the playlist,
        // while a replace clears it and starts at the given index from 0 ms.
        if ( Command != null && Command.m_aryFiles != null && Command.m_aryFiles.size() > 0 )
        {
            m_Playlist.SetFiles(Command.m_aryFiles, Command.m_bAdd, Command.m_bNextToPlay);

            if ( !Command.m_bAdd && !Command.m_bNextToPlay )
            	PlayByIndex(Command.m_nStartFileIndex, 0);
        }
    }   

    /**
     * An out-of-range index is ignored, including the -1 that GetIncrementPosition returns past
     * either end.
     */
    public void PlayByIndex(int nIndex, int nStartMS)
    {
        try 
        {
            if ( nIndex >= 0 && nIndex < m_Playlist.GetSize() )
            {
                // Cancels and waits out any previous start so only one task touches the player,
                // then stores the offset for the new task to read.
                StopAsyncTasks();
                m_nStartMS = nStartMS;
                m_AsyncPlaybackStarter = new AsyncPlaybackStarter();
                m_AsyncPlaybackStarter.execute(nIndex);
            }      
        }
        catch(Exception ex)
        {
        }
    }

    public void Stop() 
    {
        try 
        {
            // Listeners are told Stop before teardown. The state stays Wait until the player and
            // the downloader are stopped, or one of them throws.
            if ( m_Events != null )
                m_Events.PlayerZone_SetPlaying(EPlayerStates.PlayerState_Stop, false);

            StopAsyncTasks();
            m_PlayerState = EPlayerStates.PlayerState_Wait;
            // stop followed by reset returns the player to its idle state, so the next start may
            // call setDataSource again. Exceptions thrown in other states are swallowed here.
            m_MediaPlayer.stop();
            m_MediaPlayer.reset();
            
            m_Downloader.stop(m_MCWS);            
        } 
        catch (Exception ex) 
        {
        	
        }

        // Reached even when the teardown threw, so the state always ends at Stop.
        m_PlayerState = EPlayerStates.PlayerState_Stop;
        m_bImagePlayback = false;
        UpdateUserInterface();
    }

    /**
     * More than 10 seconds (10,000 ms) into the item rewinds it, otherwise goes to the previous
     * index. At 12,000 ms it seeks to 0. At 4,000 ms on the first item with repeat off, the index
     * is -1 and PlayByIndex ignores it.
     */
    public void Previous()
    {
        boolean bSeekToBeginning = false;

        if ( m_PlayerState != EPlayerStates.PlayerState_Stop )
        {
            int nPositionMS = m_MediaPlayer.getCurrentPosition();

            if ( nPositionMS > 10 * 1000 )
                bSeekToBeginning = true;
        }


        if ( bSeekToBeginning )
            m_MediaPlayer.seekTo(0);
        else
        {
        	PlayByIndex(m_Playlist.GetIncrementPosition(-1), 0);
        }
    }

    /**
     * Past the end with repeat off, the index is -1, so playback stops and the playlist position
     * is set to the first item.
     */
    public void Next(boolean bStopOnOutOfRangeIndex)
    {
        int nIndex = m_Playlist.GetIncrementPosition(1);
        if ( nIndex >= 0 && nIndex < m_Playlist.GetSize() )
            PlayByIndex(nIndex, 0);
        else
        {        	
            Stop();
            m_Playlist.SetPosition(0);
        }
    }


    /**
     * Toggles between Play and Pause. In Stop or Wait the player is left alone, but the current
     * state is still reported.
     */
    public void Pause()
    {
        if ( m_PlayerState == EPlayerStates.PlayerState_Play )
        {
            m_MediaPlayer.pause();
            m_PlayerState = EPlayerStates.PlayerState_Pause;
        }
        else if ( m_PlayerState == EPlayerStates.PlayerState_Pause )
        {
            m_MediaPlayer.start();
            m_PlayerState = EPlayerStates.PlayerState_Play;
        }
        if ( m_Events != null )
            m_Events.PlayerZone_SetPlaying(m_PlayerState, false);

        UpdateUserInterface();
    }

    /**
     * While a start is pending this returns Wait, otherwise the stored state.
     */
    public EPlayerStates GetPlayerState(boolean bReturnWaitWhenLoading)
    { 
        return m_AsyncPlaybackStarter != null ? EPlayerStates.PlayerState_Wait : m_PlayerState;  
    }

    /**
     * Wait and Stop count as neither, so position, duration and seeking read as idle during a
     * start.
     */
    public boolean GetPlayingOrPaused()
    { 
    	return m_PlayerState == EPlayerStates.PlayerState_Play || m_PlayerState == EPlayerStates.PlayerState_Pause;
    }

    public void SetPlayerState(EPlayerStates PlayerState)
    {
        m_PlayerState = PlayerState;
    }


    public String GetStatus(){ return m_strStatus;  }

    /**
     * A null status is stored as an empty string, so GetStatus never returns null.
     */
    protected void SetStatus(String strStatus){ m_strStatus = strStatus != null ? strStatus : ""; }

    public void ShowStatus(String strStatus)
    {    
        SetStatus(strStatus);
        if ( m_Events != null )
        	m_Events.PlayerZone_UpdateUserInterface();
    }    

    /**
     * Adds the start offset back in. A video restarted at 90,000 ms whose player reports 5,000
     * gives 95,000.
     */
    public int GetPositionMS()
    {
        int nPositionMS = 0;
        if ( GetPlayingOrPaused() )     
            nPositionMS = m_MediaPlayer.getCurrentPosition() + m_nStartMS;

        return nPositionMS;
    }

    /**
     * Only acts while playing or paused. Video restarts the stream at the new offset. Audio
     * playing from cache while its download is still active restarts from the stream and skips the
     * cache. Anything else seeks in place.
     */
    public void SetPositionMS(final int nPositionMS)
    {
        if ( GetPlayingOrPaused() )     
        {
            MediaFile File = m_Playlist.GetCurrentFile();
            if ( File != null && File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_VIDEO) == 0 )
            {
                PlayByIndex(m_Playlist.GetPosition(), nPositionMS);
            }
            else
            {
                if ( m_bCachedPlayback && m_Downloader.IsActiveDownload(m_Playlist.GetCurrentFile()) )
                {
                    m_bSkipCache = true;
                    PlayByIndex(m_Playlist.GetPosition(), nPositionMS);
                }
                else
                {
                    m_MediaPlayer.seekTo(nPositionMS); 
                }                
            }
        } 
    }

    /**
     * Video uses the metadata duration stored by the starter. Other types keep -1 there, so the
     * player's duration is used.
     */
    public int GetDurationMS()
    {
        int nDurationMS = 0;
        if ( GetPlayingOrPaused() )     
        {
            nDurationMS = m_nDurationMS;
            if ( nDurationMS <= 0 )
                nDurationMS = m_MediaPlayer.getDuration();
        }

        return nDurationMS;
    }

    public Playlist GetPlaylist() { return m_Playlist; }


    /**
     * With bUpdateMediaPlayer false, only the view is remembered, and the starter attaches it at
     * the next start.
     */
    public void SetDisplaySurfaceView(SurfaceView sv, boolean bUpdateMediaPlayer)
    {
    	m_DisplaySurfaceView = sv;
    	if ( bUpdateMediaPlayer )
    		m_MediaPlayer.setDisplay(m_DisplaySurfaceView != null ? m_DisplaySurfaceView.getHolder() : null);
    }
    
    /**
     * Fits the video inside the view and keeps its aspect ratio. For a 1920x1080 view and 640x480
     * video, the ratios are 3.0 and 2.25, so the width becomes 1080 × 1.333 = 1440 and the layout
     * is 1440x1080. Nothing changes while any dimension is still 0.
     */
    private void UpdateVideoDimensions()
    {        
        SurfaceHolder sh = m_DisplaySurfaceView != null ? m_DisplaySurfaceView.getHolder() : null;
        
        if ( sh != null )
        {
            float nVideoWidth = m_MediaPlayer.getVideoWidth();
            float nVideoHeight = m_MediaPlayer.getVideoHeight();
            if ( nVideoWidth > 0 && nVideoHeight > 0 && m_DisplaySurfaceView.getWidth() > 0 && m_DisplaySurfaceView.getHeight() > 0 )
            {
                float newWidth = m_DisplaySurfaceView.getWidth();
                float newHeight = m_DisplaySurfaceView.getHeight();
                float widthRatio = newWidth / nVideoWidth;
                float heightRatio = newHeight / nVideoHeight;
                float videoProportion = nVideoWidth / nVideoHeight;

                // fit the video inside the view, keeping its aspect ratio
                if ( widthRatio > heightRatio )
                    newWidth = newHeight * videoProportion;
                else
                    newHeight = newWidth / videoProportion;
                
                ViewGroup.LayoutParams lp = m_DisplaySurfaceView.getLayoutParams();             
                lp.width = (int)newWidth;
                lp.height = (int)newHeight;
                m_DisplaySurfaceView.setLayoutParams(lp);
            }
        }
    }

	/**
	 * An empty object used only as the monitor shared by StopAsyncTasks and the starter.
	 */
	private static class Lock
	{
	}
	
	void StopAsyncTasks()
	{
	    try 
	    {
	        if ( m_AsyncPlaybackStarter != null )
	        {
	        	Log.v(TAG, "StopAsyncTasks");

	            // cancel(true) interrupts the worker thread, which breaks its sleeps and makes its
	            // next CheckCancel throw. The synchronized block then waits until the worker
	            // releases the lock.
	            m_AsyncPlaybackStarter.cancel(true);
	            
	            synchronized(m_AsyncPlaybackStarterLock)
	            {
	                m_AsyncPlaybackStarter = null;
	            }	            
	        }	        
	    }
	    catch(Exception ex) 
	    {
	    	
	    }
	}
		
	
	/**
	 * Takes a playlist index, publishes status strings that become the zone's status, and returns
	 * a final status for onPostExecute.
	 */
	private class AsyncPlaybackStarter extends AsyncTask<Integer, String, String> 
	{
		@Override
	    protected String doInBackground(Integer... aryIndexes) 
	    {
		    synchronized(m_AsyncPlaybackStarterLock)
		    {
		    	ElapsedTime Elapsed = new ElapsedTime();

		        boolean bAgain = true;
		        // Repeats only when an IOException schedules a retry. Every other path clears
		        // bAgain and ends the loop.
		        while ( bAgain) 
		        {
		        	bAgain = false;

		            try 
		            {
		            	CheckCancel();

		            	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		            	
		                // Marks the zone as starting, and sets the position first so
		                // GetCurrentFile returns the target item.
		                m_PlayerState = EPlayerStates.PlayerState_Wait;
		                m_bImagePlayback = false;
		                m_Playlist.SetPosition(aryIndexes[0]);

		                publishProgress("Starting...");

		                MediaFile File = m_Playlist.GetCurrentFile();
		                if ( File == null )
		                    throw new Exception("Failed to get / find file.");
		                String strURL = File.GetPlaybackURL(m_MCWS, false, false);
		                if ( strURL == null || strURL.length() <= 0 )
		                    throw new Exception("Failed to get / find file.");

		                m_nDurationMS = -1;
		                if ( File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_VIDEO) == 0 )
		                {
		                    m_nDurationMS = File.m_nDurationMS; 

		                    // Requesting the same HLS start twice bumps it by 1 ms, so the URL
		                    // differs. A second restart at 0 sends Start=0.001.
		                    if ( strURL.contains("HLS=1") && m_nPrevStartMS == m_nStartMS )                     
		                        m_nStartMS += 1;
		                    
		                    // The server takes seconds, so 90,000 ms becomes "&Start=90.0".
		                    double dStartSeconds = m_nStartMS / 1000.0;
		                    strURL += "&Start=" + Double.toString(dStartSeconds); 
		                    m_nPrevStartMS = m_nStartMS;
		                }

		                m_bCachedPlayback = false;
		                // A non-empty cache filename replaces the URL and marks the playback as
		                // cached.
		                if ( !m_bSkipCache )
		                {
		                    publishProgress("Checking cache...");
		                    String strCacheFilename = m_Downloader.getCacheFile(File);
		                    if ( strCacheFilename != null && strCacheFilename.length() > 0 )
		                    {
		                        strURL = strCacheFilename;
		                        m_bCachedPlayback = true;
		                    }
		                }

		                m_bSkipCache = false;

		                if ( m_MediaPlayer.isPlaying() )
		                	m_MediaPlayer.stop();

		                // Video gets a freshly created player. Other types reuse the current one
		                // after reset.
		                if ( File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_VIDEO) == 0 )
		                {
		                	//recreate it
			                m_MediaPlayer.release();
			                CreateMediaPlayer();
		                }
		                else
		                {
		                	m_MediaPlayer.reset();
		                }

		                // Images need no data source. The state becomes Play, and continue reaches
		                // the loop test with bAgain false, so the task ends, and onPostExecute
		                // skips the player checks.
		                if ( File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_IMAGE) == 0 )
		                {
		                    m_bImagePlayback = true;
		                    m_PlayerState = EPlayerStates.PlayerState_Play; // images are treated as playing
		                    continue;
		                }

		                CheckCancel();
		                
		                publishProgress("Opening...");
		                
		                CheckCancel();

		                // An IOException here or from prepare goes to the retry branch below.
		                m_MediaPlayer.setDataSource(strURL);

		                CheckCancel();
		                SurfaceHolder sh = m_DisplaySurfaceView != null ? m_DisplaySurfaceView.getHolder() : null;		                
		                if ( sh != null )
		                {
		                	long nStartTime = System.currentTimeMillis();
		                    boolean bSetDisplay = false;
		                	
		                    // attach the display, then wait up to 3 seconds for the surface to become valid
		                    while ( true ) 
		                    {                   	
		                    	// setDisplay is tried until it succeeds, then the surface is
		                    	// polled every 20 ms until it is valid. Either wait gives up after
		                    	// 3,000 ms, and playback goes on regardless.
		                    	if ( bSetDisplay )
		                    	{
		                    		if ( sh.getSurface() != null && sh.getSurface().isValid() )
		                    			break;
		                    	}
		                    	else
		                    	{
		                    		try
		                    		{
			                    		m_MediaPlayer.setDisplay(sh);
		                        		bSetDisplay = true;
		                    		}
		                    		catch(Exception ex)
		                    		{		                    			
		                    		}
		                    	}

		                    	if ( System.currentTimeMillis() - nStartTime > 3000 )
		                    		break;
		                        CheckCancel();
		                    	Thread.sleep(20);
		                    }
		                }

		                publishProgress("Preparing...");
		                CheckCancel();

		                Log.v(TAG, "Calling prepare()");
		                // prepare is synchronous and blocks this worker thread, not the UI.
		                m_MediaPlayer.prepare();                
		                // For audio, the start offset is applied by seeking after prepare and then
		                // consumed. For video it already went into the URL.
		                if ( File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_AUDIO) == 0 && m_nStartMS > 0 )
		                {
		                	m_MediaPlayer.seekTo(m_nStartMS);
		                	m_nStartMS = 0;
		                }
		                else if ( File.m_strMediaType.compareTo(MediaFile.MEDIATYPE_AUDIO) == 0 )
		                	m_MediaPlayer.seekTo(0); //reset
		                	
		                publishProgress("Playing...");
		                CheckCancel();
		                Log.v(TAG, "Calling start()");
		                m_MediaPlayer.start();
		                Log.v(TAG, "Checking isPlaying(): " + m_MediaPlayer.isPlaying());

		                // Only a player that actually started clears the connection error and
		                // reports the play. Cached playback asks the downloader to load playlist
		                // files, and streamed playback stops its active download.
		                if ( m_MediaPlayer.isPlaying() )
		                {
			                m_MCWS.SetConnectionError(false);
		                    m_MCWS.GetFunctions().Played(File.m_nKey);
			                if ( m_bCachedPlayback )
			                    m_Downloader.loadFiles(m_Playlist, m_MCWS);
			                else
			                    m_Downloader.StopActiveDownload(m_MCWS);		
		                }		                
		            }
		            catch(CancelException ex)
		            {				            
			            Log.e(TAG, "Interrupted playback start", ex);
		            }
		            catch(IOException ex)
		            {
			            Log.e(TAG, "Error starting playback", ex);
		                m_MCWS.SetConnectionError(true);

		                // Retries for 10 minutes (600,000 ms) from when the task began, pausing 5
		                // seconds (50 × 100 ms) between attempts. A cancel or interrupt during the
		                // pause clears bAgain.
		                long nRetryMs = 1000 * 60 * 10;  // retry for 10 mins
		                if ( Elapsed.getElapsedMs() < nRetryMs )
		                {		               			                    
		                 	bAgain = true;
		                 	for(int nSleep = 0; nSleep < 50; nSleep++)
		                 	{
			                    try 
			                    {
			                    	CheckCancel();
			                    	Thread.sleep(100);
			                    }
			                    catch(Exception ex2)
			                    {
			                    	bAgain = false;
			                    }
		                 	}
		                }               		                
		            }
		            catch(Exception ex)
		            {            	
		                Log.e(TAG, "Error starting playback", ex);		                
		                publishProgress("Error: " + ex.getMessage());
		            }
		        }		        
		    }
		    
		    // Returned even after a failure, and onPostExecute decides the outcome from isPlaying.
		    // A cancelled task never reaches onPostExecute.
		    return "Playing";
	    }
	
	    @Override
	    protected void onProgressUpdate(String... strProgress) 
	    {
	    	SetStatus(strProgress[0]);
	        UpdateUserInterface();
	    }
	    
	    @Override
	    protected void onPostExecute(String strResult) 
	    {
	    	ShowStatus(strResult);

	        if ( !m_bImagePlayback )
	        {
		        if ( m_MediaPlayer.isPlaying() )
		        {   
		            m_PlayerState = EPlayerStates.PlayerState_Play;
		            if ( m_Events != null )
		            	m_Events.PlayerZone_SetPlaying(m_PlayerState, true);
		        }
		        else
		        	Stop();
		        
		        UpdateVideoDimensions();
	        }
	        
	        // Clearing the field ends the Wait that GetPlayerState reports.
	        m_AsyncPlaybackStarter = null;
	        UpdateUserInterface();
	    }
	    
	    /**
	     * Turns a cancel request into an exception, so any step between blocking calls can abort
	     * the start.
	     */
	    protected void CheckCancel() throws CancelException
	    {
	    	if ( isCancelled() )
	    		throw new CancelException();
	    }	    
	    
	    class CancelException extends Exception
	    {
	    	CancelException()
	    	{
	    		super("Cancel");
	    	}
	    }
	    
	};  //end class AsyncPlaybackStarter

	
	

}
