/*
 * Holds the settings of one play request and loads the list of files to play from a playlist URL
 * on a background task. LoadFiles starts an AsyncPlaylistLoader, which fires the start callback at
 * once, fills m_aryFiles on a worker thread and reports completion on the UI thread.
 * CancelLoadFiles stops it. UpdateFilesFunctionToIncludeSettings separately turns the add,
 * next-to-play, play-doctor and shuffle flags into parameters on m_strFilesFunction.
 */
package quavavex.shared.core;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * A playback command that describes the files to play and can load them from a playlist URL
 * 
 */
public class PlayCommand {
	private static final String TAG = "PlayCommand";
	private AsyncPlaylistLoader m_AsyncPlaylistLoader;

	public String m_strURL;
	public int m_nStartFileIndex;
	public boolean m_bShuffle;
	public boolean m_bPlayDoctor;
	public boolean m_bNextToPlay;
	public boolean m_bAdd;
	public String m_strFilesFunction;
	public ArrayList<MediaFile> m_aryFiles;
	
	public void UpdateFilesFunctionToIncludeSettings()
	{
		if( m_strFilesFunction != null && m_strFilesFunction.length() > 0)
		{
			// Add takes priority over NextToPlay, so at most one PlayMode parameter is appended,
			// and none when both flags are false.
			if( m_bAdd )
				m_strFilesFunction = URLBuilder.AddParameter(m_strFilesFunction, "PlayMode", "Add");
			else if( m_bNextToPlay )
				m_strFilesFunction = URLBuilder.AddParameter(m_strFilesFunction, "PlayMode", "NextToPlay");
			
			if( m_bPlayDoctor )
				m_strFilesFunction = URLBuilder.AddParameter(m_strFilesFunction, "PlayDoctor", "1");

			if( m_bShuffle )
				m_strFilesFunction = URLBuilder.AddParameter(m_strFilesFunction, "Shuffle", "1");
		}
	}
	
	public void LoadFiles( LoadFilesCallback Callback )
	{
		try
		{
			// Callers see null here until the worker builds a new list. The start callback runs
			// inside the constructor, before execute is called.
			m_aryFiles = null;
			m_AsyncPlaylistLoader = new AsyncPlaylistLoader(Callback);
			m_AsyncPlaylistLoader.execute();
		}
		catch( Exception e )
		{
		}
	}
	
	public void CancelLoadFiles()
	{
		if( m_AsyncPlaylistLoader != null )
		{
			// AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so the
			// complete callback is not called after a cancel.
			m_AsyncPlaylistLoader.cancel(true);
			m_AsyncPlaylistLoader = null;
		}
	}
	
	public interface LoadFilesCallback {
		void PlayCommand_LoadFilesStart();
		void PlayCommand_LoadFilesComplete(boolean Success);
	}
	
	// **********************************************************************
	// AsyncPlaylistLoader
	// **********************************************************************
	private class AsyncPlaylistLoader extends AsyncTask<Void, Void, Void> {
		private LoadFilesCallback m_Callback;
		
		AsyncPlaylistLoader( LoadFilesCallback Callback )
		{
			m_Callback = Callback;
			
			if( m_Callback != null )
				m_Callback.PlayCommand_LoadFilesStart();
		}
		
		@Override
		protected Void doInBackground( Void... aryIgnore ) {
			try {
				
				try
				{
					//
					// Get playlist bytes
					//
					
					CheckCancel();
					
					// The list is created before the URL check, so a missing URL or a failed read
					// leaves an empty or partial list rather than null.
					m_aryFiles = new ArrayList<MediaFile>();
					URL url = null;

					if( m_strURL != null && m_strURL.length() > 0 )
						url = new URL( m_strURL );
					else
						throw new IOException( "No playlist URL." );
					
					CheckCancel();
					
					URLConnection conn = url.openConnection();
					
					CheckCancel();
					
					String strContentType = conn.getContentType();
					if( strContentType == null )
						strContentType = "";
					
					CheckCancel();
					
						if( strContentType.equalsIgnoreCase("audio/x-mpegurl") || strContentType.equalsIgnoreCase("audio/mpegurl") )
						{
							int nContentLength = conn.getContentLength();
							// getContentLength returns -1 when the length is unknown, and -1
							// passes this 1 MiB cap.
							if( nContentLength <= 1024 * 1024 ) // Make sure we don't try to take too much data
							{
								CheckCancel();
								BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()) );
								String inputLine;
								CheckCancel();
								// Every line, including blank or comment lines, becomes an audio
								// MediaFile. Cancellation is checked after each line.
								while( (inputLine = in.readLine()) != null) {
									MediaFile File = new MediaFile();
									File.m_strFilename = inputLine;
									File.m_strMediaType = MediaFile.MEDIATYPE_AUDIO;
									m_aryFiles.add(File);
									CheckCancel();
								}
								in.close();
							}
							else
							{
								Log.e(TAG, "Playlist too large to handle." );
							}
						}
						else if( strContentType.equalsIgnoreCase("application/x-mediajukebox-mpl") )
						{
							int nContentLength = conn.getContentLength();
							if( nContentLength <= 1024 * 1024 ) // Make sure we don't try to take too much data
							{
								CheckCancel();
								MPLParser Handler = new MPLParser(m_aryFiles);
								try {
									Xml.parse(conn.getInputStream(), Xml.Encoding.UTF_8, Handler);
								} catch (SAXException e) { Log.e(TAG, "Error parsing playlist." ); }
							}
							else
							{
								Log.e(TAG, "Playlist too large to handle." );
							}
						}
						else
						{
							Log.e(TAG, "Unknown playlist content type." );
						}
				} catch( UserCanceledException e ) {} // Don't log, the user just hit cancel
			} catch (IOException e) 
			{
				Log.e(TAG, "IO exception while reading playlist." );
			}

			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			// Success reflects only cancellation. Parse errors, unknown content types, oversized
			// playlists and IO failures still report true, with whatever files were read.
			if( m_Callback != null )
				m_Callback.PlayCommand_LoadFilesComplete(!isCancelled());
		}
	
	    /**
	     * Throwing aborts doInBackground at the next check point. The exception is swallowed there
	     * without logging.
	     */
	    protected void CheckCancel() throws UserCanceledException
	    {
	    	if( isCancelled() )
	    		throw new UserCanceledException("Async operation cancelled.");
	    }
	}
}
