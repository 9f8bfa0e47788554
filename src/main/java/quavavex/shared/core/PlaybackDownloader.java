package quavavex.shared.core;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides and manages a local cache of audio files that can be used for off-line playback.
 */
public class PlaybackDownloader {

	private static final String TAG = "PlaybackDownloader";
	
	private List<DownloadQueueItem> m_aryQueue = new ArrayList<DownloadQueueItem>();
	private volatile DownloadThread m_ActiveDownload;
	private MCWS m_MCWS;
	private CacheStreamer m_Streamer = new CacheStreamer();
	private String m_strAudioCacheFolder;
	
	PlaybackDownloader( MCWS mcws, String strAudioCacheFolder )
	{
		m_MCWS = mcws;
		m_strAudioCacheFolder = strAudioCacheFolder;
		m_Streamer.start();
	}

	public String getCacheFile( MediaFile File )
	{
		try {
			String strCacheFilename = GetCacheFilename( File, m_MCWS );
			if( Globals.stringIsEmpty(strCacheFilename) )
			{
				Log.v(TAG, "File not cachable");
				return null;
			}
			if( GetCacheFilenameValid( strCacheFilename, true ) )
			{
				Log.v(TAG, "File found in cache");
				return strCacheFilename;
			}
			if( Options.get().getCacheDownloadAhead() <= 0 )
				Log.v(TAG, "Caching is disabled");
			else if( m_ActiveDownload != null && m_ActiveDownload.m_strFilename.equals(strCacheFilename) )
				Log.v(TAG, "File is already active download");
			else 
			{
				if( m_ActiveDownload != null )
				{
					Log.v(TAG, "Stopping active download");
					// m_ActiveDownload is taken and cleared under the lock FinishDownload takes,
					// before Stop, so FinishDownload treats the old thread as non-active and does
					// not start a queued item. Stop(0, false) cancels and joins, so this blocks
					// until the thread exits; it runs outside the lock, which that thread needs.
					DownloadThread ActiveDownload;
					synchronized( this )
					{
						ActiveDownload = m_ActiveDownload;
						m_ActiveDownload = null;
					}
					ActiveDownload.Stop(0, false);
				}

				String strUrl = GetDownloadUrl(File);
				if( Globals.stringIsNotEmpty(strUrl) )
				{
					
					Log.v(TAG, "Starting new download: " + strUrl);
					DownloadQueueItem Item = new DownloadQueueItem( strUrl, strCacheFilename );
					m_ActiveDownload = new DownloadThread( Item );
					m_ActiveDownload.start();
				}
			}
			
			DownloadThread ActiveDownload = m_ActiveDownload;
			if( ActiveDownload != null && ActiveDownload.m_strFilename.equals(strCacheFilename) )
			{					
				// Only a download of this file is waited for. Polls every 50 ms until it knows its
				// total length, the thread ends, or FinishDownload clears or replaces
				// m_ActiveDownload. The caller is blocked meanwhile.
				while( m_ActiveDownload == ActiveDownload && 
						ActiveDownload.isAlive() && 
						ActiveDownload.m_nInputBytes <= 0 )
				{
					Thread.sleep(50);
				}
				
				if( m_ActiveDownload != ActiveDownload )
				{
					if( !GetCacheFilenameValid( strCacheFilename, true ) )
						strCacheFilename = null;
					return strCacheFilename;
				}
				else
					return "http://localhost:" + CacheStreamer.PORT + "/" + ActiveDownload.m_nInputBytes + "/" + strCacheFilename;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in GetCacheFile", e);
		}

		return null;
	}
	
	public void StopActiveDownload( MCWS mcws )
	{
		stop(mcws);
		DownloadThread ActiveDownload = m_ActiveDownload;
		if( ActiveDownload != null )
		{
			m_ActiveDownload = null;
			ActiveDownload.Stop(0, false);
		}
	}
	
	public synchronized boolean IsActiveDownload(MediaFile File)
	{
		boolean bResult = false;
		
			String strCacheFilename = GetCacheFilename( File, m_MCWS );
			if( Globals.stringIsEmpty(strCacheFilename) )
				Log.v(TAG, "File not cachable");
			else if( m_ActiveDownload != null && m_ActiveDownload.m_strFilename.equals(strCacheFilename) )
				bResult = true;
		
		return bResult;	
	}

	/**
	 * Loads the upcoming tracks from the current playlist, and initiates a sequential download of
	 * the data
	 * @param playlist - Playlist from which files to download
	 * @param mcws - Connection used to build the cache filenames
	 */
	public synchronized void loadFiles( Playlist playlist, MCWS mcws )
	{
		try
		{
			// The queue is replaced, not merged. An active download keeps running, and the next
			// item starts only when none is active.
			m_aryQueue = new ArrayList<DownloadQueueItem>();

			if( playlist != null )
			{
				int nMaximumDownloadAhead = Options.get().getCacheDownloadAhead();

				// Looks at offsets 1 up to min(size, 20) - 1, so at most 19 upcoming files, and
				// stops once the queue holds the download-ahead count. A 5 item playlist checks
				// offsets 1 to 4.
				if( nMaximumDownloadAhead > 0 )
				{
					// Go through the next items until we get to our limit and add any items
					// not yet cached to the queue
					for( int nDelta = 1; nDelta < Math.min(playlist.GetSize(),20); nDelta++ )
					{
						MediaFile File = playlist.GetIncrementFile(nDelta);
						if( File == null )
							break;

						String strCacheFilename = GetCacheFilename( File, mcws );

						// Checked without touching, so look-ahead files do not get a newer
						// modified time than played ones.
						if( !Globals.stringIsEmpty(strCacheFilename) && !GetCacheFilenameValid( strCacheFilename, false ) )
						{
							String strUrl = GetDownloadUrl(File);
							if( Globals.stringIsNotEmpty(strUrl) )
								m_aryQueue.add(new DownloadQueueItem( strUrl, strCacheFilename ));
						}
						// Go until we get our cache hit amount
						if( m_aryQueue.size() >= nMaximumDownloadAhead )
							break;
					}
				}
			}
			StartDownload( );
		}
		catch( Exception e )
		{
		}
	}

	public void stop( MCWS mcws )
	{
		// With no playlist this only empties the queue. StopActiveDownload also cancels the
		// running thread.
		loadFiles(null, mcws);
	}

	/**
	 * Returns the filename that the requested MediaFile should be cached to.
	 * @param file - The file for which to provide a cache filename.
	 * @return Returns a fully-qualified filename for the passed in file.
	 */
	private String GetCacheFilename( MediaFile file, MCWS mcws )
	{
		// An empty result means the file is not audio or no cache folder is set, and callers treat
		// it as not cachable.
		String strCacheFilename = "";
		
		if( file != null && file.m_strMediaType.compareTo(MediaFile.MEDIATYPE_AUDIO) == 0 && m_strAudioCacheFolder != null && m_strAudioCacheFolder.length() > 0 )
		{
			// No separator is added after the folder, so it must already end with one. The quality
			// is part of the path, so each quality setting caches separate copies.
			strCacheFilename = m_strAudioCacheFolder;
			String strQuality = Options.get().getAudioQuality();
			/* Version prefix plus audio quality */
			String strType = "v1 - " + strQuality;
			// Only / : * ? " < > | are replaced, e.g. "AC/DC" becomes "AC_DC".
			strCacheFilename += GetCleanedFileSystemName( strType );
			strCacheFilename += File.separator;
			strCacheFilename += GetCleanedFileSystemName( file.m_strArtist.length() > 0 ? file.m_strArtist : "Unknown Artist" );
			strCacheFilename += File.separator;
			strCacheFilename += GetCleanedFileSystemName(file.m_strAlbum.length() > 0 ? file.m_strAlbum : "Unknown Album" );
			strCacheFilename += File.separator;
			strCacheFilename += GetCleanedFileSystemName(file.m_strName.length() > 0 ? file.m_strName : "Unknown Track " + file.m_nKey);
			strCacheFilename += ".mp3";
		}
		
		return strCacheFilename;
	}
	
	/**
	 * Starts a background thread to download the next queued file to the local file system
	 */
	private synchronized void StartDownload()
	{
		if( m_ActiveDownload == null )
		{
			if( m_aryQueue.size() > 0 )
			{
				m_ActiveDownload = new DownloadThread( m_aryQueue.get(0) );
				m_aryQueue.remove(0);
				m_ActiveDownload.start();
			}
		}
	}
	
	private synchronized void FinishDownload( DownloadThread Download )
	{
		if( Download == m_ActiveDownload )
		{
			Log.v(TAG, "Finished downloading:" + Download.m_strFilename );
			m_ActiveDownload = null;
			// Only the active thread advances the queue. A thread stopped by getCacheFile finishes
			// without starting another.
			StartDownload();
		}
		else
			Log.v(TAG, "Finished non active download (probably canceled):" + Download.m_strFilename );
	}
	
	/**
	 * Removes any characters from the string that are not allowed in file names
	 * @param strName - The string to cleanup
	 * @return Returns a string which is cleaned to use as a filename or directory component
	 */
	private String GetCleanedFileSystemName( String strName )
	{
		// Replace all illegal file characters with an underscore
		return strName.replaceAll("[\\/:*?\"<>|]", "_");
	}
	
	/**
	 * Returns true if a filename exists and is not marked as partial
	 * @param strFilename - Filename to investigate
	 * @return Whether the passed-in string represents a valid downloaded file.
	 */
	private boolean GetCacheFilenameValid( String strFilename, boolean bTouch )
	{
		boolean bValid = false;
		if( Globals.stringIsNotEmpty(strFilename) )
		{
			File fileCache = new File( strFilename );
			if( fileCache.exists() )
			{
				File fileMarker = new File( strFilename + ".tmp" );
				if( !fileMarker.exists() )
				{
					bValid = true;

					if( bTouch )
					{
						try {
							// Change and restore the length to update the modified time used for LRU
							RandomAccessFile raf = new RandomAccessFile(fileCache, "rw");
							// Growing and restoring the length updates the modified time that
							// CacheCleaner sorts by, so played files count as recently used.
							long length = raf.length();
							raf.setLength(length + 1);
							raf.setLength(length);
							raf.close();
						} catch (Exception e) { }						
					}
				}
			}
		}
		
		return bValid;
	}
	
	/**
	 * Gets the download URL for the passed in file
	 * @param File - The file to get the URl for
	 * @return Returns a string representing the URL to download the specified file
	 */
	private String GetDownloadUrl(MediaFile File)
	{
		String strUrl = "";

		if( File != null )
		{
			strUrl = File.GetPlaybackURL(m_MCWS, true, true);
			// The parameter is appended with "&", so the playback URL must already carry a query
			// string.
			if( Globals.stringIsNotEmpty(strUrl) )
				strUrl += "&MimeType=application/octet-stream";
		}
		
		return strUrl;
	}
	
	private class DownloadQueueItem 
	{
		public String m_strFilename;
		public String m_strUrl;
		
		DownloadQueueItem( String strUrl, String strFilename )
		{
			m_strUrl = strUrl;
			m_strFilename = strFilename;
		}
	}
	
	private class DownloadThread extends Thread 
	{
		private volatile boolean m_bCancel = false;
		private volatile long m_nInputBytes = 0;
		private long m_nOutputBytes = 0;
		public String m_strUrl;
		public String m_strFilename;

		
        DownloadThread( DownloadQueueItem item ) {
        	m_strUrl = item.m_strUrl;
        	m_strFilename = item.m_strFilename;
        }
        
        public void run() {
            Log.v(TAG, "Starting download:" + m_strFilename );
            
            boolean bResult = false;
			MCWS.NetworkIO io = m_MCWS.new NetworkIO(m_strUrl, MCWS.WEBSERVICE_TIMEOUT_MS, null, null);

			File fileOutput = new File(m_strFilename);
			fileOutput.getParentFile().mkdirs();
			
			// Create an empty tmp file that marks the download as incomplete
			File fileMarker = new File( m_strFilename + ".tmp" );
			// The marker stays until the full length is written, and GetCacheFilenameValid rejects
			// any file that still has one.
			try { 
				FileOutputStream os = new FileOutputStream( fileMarker);
				os.close();
			} catch (Exception e) {
				Log.e(TAG, "Unable to create temporary file", e);
			}
			
            while( io.shouldRetry() )
            {
            	// Resumes after the bytes already on disk. The expected total is the remaining
            	// length plus that offset, e.g. 3,000,000 on disk plus 2,000,000 remaining gives
            	// 5,000,000.
            	io.setRangeStartByte( fileOutput.length() );
            	bResult = false;
            	
            	BufferedInputStream is = io.connect();
            	if( is != null )
            	{
            		long nInputBytes = io.getContentLength( );
            		nInputBytes += io.getRangeStartByte();
            		bResult = saveFromInputStream(fileOutput, is, nInputBytes);
            	}
            	
            	io.finishConnect(bResult, m_bCancel );
            }
            
			// A cancelled download keeps its partial file and marker, so a later attempt resumes
			// from the existing length.
			if( bResult )
            {
            	// If download was successful then delete marker file
            	if( fileMarker != null )
            		fileMarker.delete();
            }
            else if( !m_bCancel )
            {
            	// If download was not successful then delete entire file
            	if( fileOutput != null )
            		fileOutput.delete();
            	if( fileMarker != null )
            		fileMarker.delete();
            }
			
			FinishDownload( this );
        }

		private boolean saveFromInputStream( File fileOutput, BufferedInputStream is, long nInputBytes ) 
		{
			boolean bResult = false;
			try {
				// Published before writing so getCacheFile's wait loop can return a streaming URL.
				// Nothing is written when the total is not positive.
				m_nInputBytes = nInputBytes;

				if( m_nInputBytes > 0 )
				{
					FileOutputStream os = new FileOutputStream( fileOutput,true );
					boolean bEOF = false;
					m_nOutputBytes = fileOutput.length( );
					byte[] buffer = new byte[64 * 1024];
					while( !bEOF  )
					{
						if( m_bCancel )
							bEOF = true;
		
						if( !bEOF  )
						{
							// Read bytes to the Buffer until there is nothing more to read(-1).
							int nBytes = is.read(buffer);
		
							if( nBytes < 0 )
								bEOF = true;
							else
							{
								os.write(buffer, 0, nBytes);
								m_nOutputBytes += nBytes;
								
								if( m_nOutputBytes >= m_nInputBytes )
									bEOF = true;
							}
						}
					}
		            os.flush();
		            os.close();

		            // Succeeds only when the written length equals the expected total exactly. The
		            // cleaner then runs after each completed file.
		            if( m_nInputBytes == m_nOutputBytes )
		            {
		            	bResult = true;
		            	// Run the cache cleaner to constrain the cache to size
	            		CacheCleaner c = new CacheCleaner();
	            		c.Clean( m_strAudioCacheFolder );
		            }
				}
	        } catch (OutOfMemoryError e) {
	        } catch (Exception e) {
	        }
	        
	        return bResult;
	    }

		public void Stop( long nWaitThresholdBytes, boolean bOnlyStopIfAlmostFinished )
		{
			if( isAlive() )
			{
				boolean bWait = false;
				// A download with fewer than nWaitThresholdBytes left is allowed to finish instead
				// of being cancelled. With bOnlyStopIfAlmostFinished, other downloads keep
				// running. Any stop joins the thread.
				if( m_nInputBytes > 0 && nWaitThresholdBytes > 0 )
				{
					long nBytesRemaining = m_nInputBytes - m_nOutputBytes;
					if( nBytesRemaining < nWaitThresholdBytes )
						bWait = true;
				}
					
				if( !bOnlyStopIfAlmostFinished || bWait )
				{
					if( !bWait )
						m_bCancel = true;
					try {
						join();
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Removes oldest files from the cache to keep the cache within a predefined number of 
	 * bytes.
	 */
	class CacheCleaner
	{
		private ArrayList<File> m_aryCacheFiles = new ArrayList<File>();
		private ArrayList<File> m_aryDirectories = new ArrayList<File>();
		long m_nCacheBytes = 0;
		
		public void Clean( String strAudioCacheFolder )
		{
        	GetFiles( new File(strAudioCacheFolder) );
        	SortFiles( );
			

        	int z = m_aryCacheFiles.size()-1;
        	// The list is newest first, so deletion walks from the oldest. It never touches the 10
        	// newest files and stops once the total is at or below 256*1024*1024*2 = 536,870,912
        	// bytes.
        	for( ; z >= 10 && m_nCacheBytes > 256*1024*1024 *2; z-- ) // Keep the 10 newest files and limit the cache to 512MB
        	{
        		m_nCacheBytes -= m_aryCacheFiles.get(z).length();
				m_aryCacheFiles.get(z).delete();
        	}	
        	
    		// delete() only removes empty directories, and parents are listed before children, so
    		// each pass clears one more level of emptied folders.
    		for( File f :  m_aryDirectories )
    			f.delete();   
    		
        	for( File f :  m_aryDirectories )
    			f.delete();   
        }
		
		private void SortFiles( )
		{
			// Newest first
			Collections.sort(m_aryCacheFiles, new Comparator<File>() {
		        public int compare(File f1, File f2) {
		            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
		        }
		    });		
		}
		
		private void GetFiles( File dir )
		{
			if( dir != null && dir.isDirectory() )
			{
				try {
					for( File child : dir.listFiles() )
					{
						if( child.isDirectory() )
						{
							m_aryDirectories.add(child);
							GetFiles( child );
						}
						else if( !child.getAbsolutePath().endsWith(".tmp") )
						{
							m_nCacheBytes += child.length();
							m_aryCacheFiles.add(child);
						}
					} 
				} catch (Exception e) {
				}
			}
		}
	}
}
